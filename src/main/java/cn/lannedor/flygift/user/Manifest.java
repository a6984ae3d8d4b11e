/*
 * Exposes a permission name as a string constant, nested under permission.
 */
package cn.lannedor.flygift.user;

public final class Manifest {
	public static final class permission {
		public static final String MIPUSH_RECEIVE = "cn.obnenor.fans.mall.permission.MIPUSH_RECEIVE";
	}
}
