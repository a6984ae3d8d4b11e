/*
 * Describes one bar segment: its width, background color, title and text color.
 */
package cn.lannedor.flygift.bean;

public class ColorBarItem {
    public int width;
    public int bgColor;
    public String title;
    public int textColor;
}
