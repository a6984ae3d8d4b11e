package cn.lannedor.flygift.user;

/**
 * What a payment reports back to the screen that started it.
 */
public interface PayListener {
	void paySuccess();

	void payFaild();
}
