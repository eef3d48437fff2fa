/*
 * Lists the user interaction kinds that can be tracked, and each constant overrides toString to
 * give a readable label, mostly the name of an Android callback. The label differs from name(), so
 * valueOf must be given the constant name and not the label: valueOf("onClick") throws
 * IllegalArgumentException.
 */
package com.dorvilor.trackevent;

public enum EVENT_TYPE {
	/**
	 * Labels are what toString, string concatenation and String.valueOf yield, so code that stores
	 * or compares them depends on their exact spelling.
	 */
	ON_CLICK_EVENT {

		@Override
		 public final String toString() {
			 return "onClick";
		} 
	},
	ON_LONG_CLICK_EVENT {

		@Override
		 public final String toString() {
			 return "onLongClick";
		} 
	},
	ON_ITEM_CLICK_EVENT {
		@Override
		 public final String toString() {
			 return "onItemClick";
		} 
	},
	ON_ITEM_LONG_CLICK_EVENT {
		@Override
		 public final String toString() {
			 return "onItemLongClick";
		} 
	},
	ON_SCROLL_EVENT {
		@Override
		 public final String toString() {
			 return "onScroll";
		} 
	},
	ON_SCROLL_STATE_CHANGED {
		@Override
		 public final String toString() {
			 return "onScrollStateChanged";
		} 
	},
	/**
	 * Unlike the others, this label is plain words with a space rather than a callback name.
	 */
	ON_TARGET_REACHED_EVENT {
		@Override
		 public final String toString() {
			 return "Target Reached";
		} 
	},
	ON_MENU_ITEM_SELECTED {
		@Override
		 public final String toString() {
			 return "onContextItemSelected";
		} 
	},
	ON_TAB_RESELECTED {
		@Override
		 public final String toString() {
			 return "onTabReselected";
		} 
	},
	ON_TAB_SELECTED {
		@Override
		 public final String toString() {
			 return "onTabSelected";
		} 
	},
	ON_TAB_UN_SELECTED {
		@Override
		 public final String toString() {
			 return "onTabUnselected";
		} 
	},
	ON_ITEM_SELECTED_EVENT {
		@Override
		 public final String toString() {
			 return "onItemSelected";
		} 
	},
	ON_SEEKBAR_STOP_TRACKING_TOUCH {
		@Override
		 public final String toString() {
			 return "onStopTrackingTouch";
		} 
	},
	ON_CHECKED_STATE_CHANGED {
		@Override
		 public final String toString() {
			 return "onCheckedChanged";
		} 
	},
	ON_DRAWER_CLOSED {
		@Override
		 public final String toString() {
			 return "onDrawerClosed";
		} 
	},
	ON_DRAWER_OPENED {
		@Override
		 public final String toString() {
			 return "onDrawerOpened";
		} 
	},
	ON_RATING_BAR_CHANGED {
		@Override
		 public final String toString() {
			 return "onRatingChanged";
		} 
	},
	
	ON_PANEL_OPENED {
		@Override
		 public final String toString() {
			 return "onPanelOpened";
		} 
	},
	
	ON_PANEL_CLOSED {
		@Override
		 public final String toString() {
			 return "onPanelClosed";
		} 
	};
	 

}
