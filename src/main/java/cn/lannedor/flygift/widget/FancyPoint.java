package cn.lannedor.flygift.widget;

/**
 * addItem fills angle in degrees, x, y and radius; content is the displayed text.
 */
public class FancyPoint{
	public int angle = 0;//角度
	public float x = 0.0f;//横坐标
	public float y = 0.0f;//纵坐标
	public String content = null;//内容
	public float radius = 0.0f;//半径
	public int position = 0;
}
