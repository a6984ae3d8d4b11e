/*
 * Single-method callback that receives a SwipeMenu to fill in through create.
 */
package cn.lannedor.flygift.widget.swipMenuListView;

public interface SwipeMenuCreator{
	
    void create(SwipeMenu menu);
    
}
