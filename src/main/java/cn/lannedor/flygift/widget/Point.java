package cn.lannedor.flygift.widget;

/**
 * A point with a radius: a circle's centre for SpringView, a touch position for SingleView.
 */
public class Point {
	private float x;
	private float y;
	private float radius;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
