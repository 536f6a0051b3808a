// Stand-in for the QuickScroll widget's adapter interface: the text and list position for a scroll point.
package com.andraskindler.quickscroll;

public interface Scrollable {

	String getIndicatorForPosition(int childposition, int groupposition);

	int getScrollPosition(int childposition, int groupposition);
}
