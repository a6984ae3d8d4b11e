package com.lannedor.lib;


public final class R {
	public static final class attr {
		public static final int PIV_item_between_space=0x7f010088;
		public static final int PIV_item_item_size=0x7f010089;
		public static final int PIV_select_bg=0x7f010087;
		public static final int PIV_unselect_bg=0x7f010086;
		public static final int clean_able=0x7f010072;
		public static final int left_icon=0x7f010070;
		public static final int left_icon_focus=0x7f01006f;
		public static final int right_icon=0x7f010071;
		public static final int border_color=0x7f01003e;
		public static final int border_width=0x7f01003d;
		public static final int contentView=0x7f01008f;
		public static final int headerView=0x7f01008e;
		public static final int isHeaderParallax=0x7f010091;
		public static final int zoomView=0x7f010090;
		public static final int stickyListHeadersListViewStyle=0x7f0100b7;
		public static final int hasStickyHeaders=0x7f0100b8;
		public static final int isDrawingListUnderStickyHeader=0x7f0100b9;
		public static final int indicatorColor=0x7f01015c;
		public static final int tabTextSize=0x7f01015b;
		public static final int textSelectedColor=0x7f01015f;
		public static final int textUnselectColor=0x7f010160;
		public static final int underlineColor=0x7f01015d;
		public static final int dividerColor=0x7f01015e;
		public static final int autoStartMarquee=0x7f01014e;
		public static final int marqueeSpeed=0x7f01014f;
		public static final int text=0x7f010150;
		public static final int textSize=0x7f010151;
		public static final int textColor=0x7f010152;
		public static final int textAppearance=0x7f010153;
		public static final int textStyle=0x7f010154;
		public static final int typeface=0x7f010155;
	}
	public static final class drawable {
		public static final int bg_tabs=0x7f02003f;
		public static final int ic_empty=0x7f02009a;
		public static final int ic_launcher=0x7f0200d4;
		public static final int ic_load_dialog_bg=0x7f0200d9;
		public static final int ic_load_empty=0x7f0200da;
		public static final int ic_load_error=0x7f0200db;
		public static final int ic_load_refresh=0x7f0200dd;
		public static final int ic_popup_down_line=0x7f0200fa;
		public static final int ic_pulltorefersh_down=0x7f020100;
		public static final int ic_stub=0x7f020131;
		public static final int load_anim=0x7f020153;
		public static final int load_dailog_cricle_bg=0x7f020154;
		public static final int load_progress_more=0x7f020155;
		public static final int loading_1=0x7f020156;
		public static final int loading_2=0x7f020157;
		public static final int loading_3=0x7f020158;
		public static final int loading_4=0x7f020159;
		public static final int progress_large=0x7f020160;
	}
	public static final class id {
		public static final int pulltolistview_header_content=0x7f0f032a;
		public static final int pulltolistview_header_hint_textview=0x7f0f032c;
		public static final int pulltolistview_header_time=0x7f0f032d;
		public static final int pulltolistview_header_arrow=0x7f0f032e;
		public static final int pulltolistview_footer_progressbar=0x7f0f0327;
		public static final int pulltolistview_footer_image=0x7f0f0328;
		public static final int pulltolistview_footer_hint_textview=0x7f0f0329;
		public static final int pulltolistview_footer_content=0x7f0f0326;
		public static final int lv_list_popup_window=0x7f0f0255;
		public static final int normal=0x7f0f0013;
		public static final int lv_double_sub_list=0x7f0f0214;
		public static final int lv_double_parent_list=0x7f0f0213;
		public static final int ll_load_progress=0x7f0f025a;
		public static final int ll_load_imgwithdes=0x7f0f025b;
		public static final int iv_load_img=0x7f0f025c;
		public static final int iv_load_description=0x7f0f025d;
		public static final int btn_load_even=0x7f0f025e;
		public static final int pulltolistview_header_progressbar=0x7f0f032f;
		public static final int pulltolistview_header_right_text=0x7f0f032b;
		public static final int bold=0x7f0f0045;
		public static final int italic=0x7f0f0046;
		public static final int monospace=0x7f0f0047;
		public static final int sans=0x7f0f0048;
		public static final int scrollview=0x7f0f000e;
		public static final int serif=0x7f0f0049;
	}
	public static final class layout {
		public static final int pulltolistview_header=0x7f0400d1;
		public static final int layout_load_view=0x7f040092;
		public static final int layout_list_popupwindow=0x7f04008f;
		public static final int layout_dialog_load=0x7f040081;
		public static final int layout_double_list_popupwindow=0x7f040082;
		public static final int pulltolistview_footer=0x7f0400d0;
	}
	public static final class string {
		public static final int pull_to_refresh_pull_label=0x7f0800f9;
		public static final int pull_to_refresh_refreshing_label=0x7f0800fa;
		public static final int pull_to_refresh_release_label=0x7f0800fb;
		public static final int load_empty=0x7f0800b6;
		public static final int load_error=0x7f0800b7;
		public static final int no_notice=0x7f0800d8;
		public static final int pull_to_refresh_load_ing=0x7f0800f6;
		public static final int pull_to_refresh_load_normal=0x7f0800f7;
		public static final int pull_to_refresh_load_release=0x7f0800f8;
		public static final int pull_to_refresh_lasttime=0x7f0800f5;
	}
	public static final class style {
		public static final int load_dialog=0x7f0a0151;
		public static final int progress_bar=0x7f0a0153;
	}
	public static final class styleable {
		public static final int[] CircleImageView = {
			0x7f01003d, 0x7f01003e
		};
		public static final int CircleImageView_border_color = 1;
		public static final int CircleImageView_border_width = 0;
		public static final int[] IconEditText = {
			0x7f01006f, 0x7f010070, 0x7f010071, 0x7f010072
		};
		public static final int IconEditText_clean_able = 3;
		public static final int IconEditText_left_icon = 1;
		public static final int IconEditText_left_icon_focus = 0;
		public static final int IconEditText_right_icon = 2;
		public static final int[] PicIndexView = {
			0x7f010086, 0x7f010087, 0x7f010088, 0x7f010089,
			0x7f01008a, 0x7f01008b
		};
		public static final int PicIndexView_PIV_item_between_space = 2;
		public static final int PicIndexView_PIV_item_item_size = 3;
		public static final int PicIndexView_PIV_select_bg = 1;
		public static final int PicIndexView_PIV_unselect_bg = 0;
		public static final int[] PullToZoomView = {
			0x7f01008e, 0x7f01008f, 0x7f010090, 0x7f010091
		};
		public static final int PullToZoomView_contentView = 1;
		public static final int PullToZoomView_headerView = 0;
		public static final int PullToZoomView_isHeaderParallax = 3;
		public static final int PullToZoomView_zoomView = 2;
		public static final int[] StickyListHeadersListView = {
			0x0101007f, 0x010100d5, 0x010100d6, 0x010100d7,
			0x010100d8, 0x010100d9, 0x010100de, 0x010100e0,
			0x010100eb, 0x010100fb, 0x010100fc, 0x010100fd,
			0x010100fe, 0x01010100, 0x01010101, 0x01010129,
			0x0101012a, 0x0101012b, 0x01010226, 0x010102c1,
			0x01010335, 0x010103a5, 0x7f0100b7, 0x7f0100b8,
			0x7f0100b9
		};
		public static final int StickyListHeadersListView_android_cacheColorHint = 14;
		public static final int StickyListHeadersListView_android_choiceMode = 17;
		public static final int StickyListHeadersListView_android_clipToPadding = 8;
		public static final int StickyListHeadersListView_android_divider = 15;
		public static final int StickyListHeadersListView_android_dividerHeight = 16;
		public static final int StickyListHeadersListView_android_drawSelectorOnTop = 10;
		public static final int StickyListHeadersListView_android_fadingEdgeLength = 7;
		public static final int StickyListHeadersListView_android_fastScrollAlwaysVisible = 20;
		public static final int StickyListHeadersListView_android_fastScrollEnabled = 18;
		public static final int StickyListHeadersListView_android_listSelector = 9;
		public static final int StickyListHeadersListView_android_overScrollMode = 19;
		public static final int StickyListHeadersListView_android_padding = 1;
		public static final int StickyListHeadersListView_android_paddingBottom = 5;
		public static final int StickyListHeadersListView_android_paddingLeft = 2;
		public static final int StickyListHeadersListView_android_paddingRight = 4;
		public static final int StickyListHeadersListView_android_paddingTop = 3;
		public static final int StickyListHeadersListView_android_requiresFadingEdge = 21;
		public static final int StickyListHeadersListView_android_scrollbarStyle = 0;
		public static final int StickyListHeadersListView_android_scrollbars = 6;
		public static final int StickyListHeadersListView_android_scrollingCache = 12;
		public static final int StickyListHeadersListView_android_stackFromBottom = 11;
		public static final int StickyListHeadersListView_android_transcriptMode = 13;
		public static final int StickyListHeadersListView_hasStickyHeaders = 23;
		public static final int StickyListHeadersListView_isDrawingListUnderStickyHeader = 24;
		public static final int StickyListHeadersListView_stickyListHeadersListViewStyle = 22;
		public static final int[] VerticalMarqueeTextView = {
			0x7f01014e, 0x7f01014f, 0x7f010150, 0x7f010151,
			0x7f010152, 0x7f010153, 0x7f010154, 0x7f010155
		};
		public static final int VerticalMarqueeTextView_autoStartMarquee = 0;
		public static final int VerticalMarqueeTextView_marqueeSpeed = 1;
		public static final int VerticalMarqueeTextView_text = 2;
		public static final int VerticalMarqueeTextView_textAppearance = 5;
		public static final int VerticalMarqueeTextView_textColor = 4;
		public static final int VerticalMarqueeTextView_textSize = 3;
		public static final int VerticalMarqueeTextView_textStyle = 6;
		public static final int VerticalMarqueeTextView_typeface = 7;
		public static final int[] line_tab_inicator = {
			0x7f01015b, 0x7f01015c, 0x7f01015d, 0x7f01015e,
			0x7f01015f, 0x7f010160
		};
		public static final int line_tab_inicator_dividerColor = 3;
		public static final int line_tab_inicator_indicatorColor = 1;
		public static final int line_tab_inicator_tabTextSize = 0;
		public static final int line_tab_inicator_textSelectedColor = 4;
		public static final int line_tab_inicator_textUnselectColor = 5;
		public static final int line_tab_inicator_underlineColor = 2;
	};
}
