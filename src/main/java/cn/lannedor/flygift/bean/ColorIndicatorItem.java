/*
 * Indicator entry whose state is a bit set of the STATUS flags; getHeight maps it to a fixed
 * height.
 */
package cn.lannedor.flygift.bean;

public class ColorIndicatorItem {
    /**
     * Distinct powers of two, so flags combine with | and are tested with &.
     */
    public static final int STATUS_PRIMARY = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_SELECTED = 4;
    public static final int STATUS_CURRENT = 8;
    public int state = STATUS_PRIMARY;
    public int selectColor;
    public String iconUrl;
    public String selectText;

    /**
     * Checks CURRENT, then SELECTED or READY, then PRIMARY: state 9 (CURRENT|PRIMARY) gives 58,
     * state 0 gives 0.
     */
    public int getHeight(){
        if ((state & STATUS_CURRENT) != 0){
            return 58;
        }else if ((state & STATUS_SELECTED) != 0 || (state & STATUS_READY) != 0){
            return 38;
        }else if ((state & STATUS_PRIMARY) != 0){
            return 18;
        }
        return 0;
    }
}
