/*
 * Fragment base whose click, back, search and sorting hooks each return false unless a subclass
 * overrides them; OnListViewClickListener offers the click and back calls as an interface.
 */
package com.galvonex.tl334.cloudbox;

import android.support.v4.app.Fragment;
import android.widget.ImageView;

public class BaseFragment extends Fragment{
 public  boolean onListViewClick(int position, int id, int top,  ImageView mIndicator){
  return false;
 }
	
 public  boolean onBackClick(){
  return false;
 }
 
 public  boolean onSearchRequest(String keyword) {
	return false;
}
 
 public  boolean onSortingRequest() {
		return false;
}
	

 public interface OnListViewClickListener {
  boolean onListViewClick(int groupId, int action, int subActionCode, ImageView mIndicator);
  boolean onBackClick();
 }

}
