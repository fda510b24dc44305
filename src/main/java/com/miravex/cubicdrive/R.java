package com.miravex.cubicdrive;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int bg_color=0x7f070001;
        public static final int text_gray=0x7f070000;
    }
    public static final class dimen {
        public static final int xlarg_keyboard_button_margin=0x7f040000;
    }
    public static final class drawable {
        public static final int album=0x7f020000;
        public static final int biaoti=0x7f020001;
        public static final int check=0x7f020002;
        public static final int empty_photo=0x7f020003;
        public static final int fanhui=0x7f020004;
        public static final int fanhui_d=0x7f020005;
        public static final int fasong=0x7f020006;
        public static final int fasong_d=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int input=0x7f020009;
        public static final int input_d=0x7f02000a;
        public static final int keyboard=0x7f02000b;
        public static final int keyboard_d=0x7f02000c;
        public static final int keyboard_none=0x7f02000d;
        public static final int keyboardx=0x7f02000e;
        public static final int keyboardx_d=0x7f02000f;
        public static final int noti_icon=0x7f020010;
        public static final int selector_album_btn=0x7f020011;
        public static final int selector_album_btn_blue=0x7f020012;
        public static final int selector_common_lv=0x7f020013;
        public static final int selector_edit_text_bg=0x7f020014;
        public static final int selector_input_btn=0x7f020015;
        public static final int selector_keyboard_del_btn=0x7f020016;
        public static final int selector_keyboard_num_btn=0x7f020017;
        public static final int selector_navigation_bar_item_btn_bg=0x7f020018;
        public static final int selector_photo_album_gridview_item=0x7f020019;
        public static final int selector_photo_album_gridview_item_h=0x7f02001a;
        public static final int selector_stroken_rect_bg=0x7f02001b;
        public static final int setting_item_bg=0x7f02001c;
        public static final int shape_album_btn_bg_d=0x7f02001d;
        public static final int shape_album_btn_bg_h=0x7f02001e;
        public static final int shape_album_btn_bg_n=0x7f02001f;
        public static final int shape_common_lv_h=0x7f020020;
        public static final int shape_edit_text_bg_f=0x7f020021;
        public static final int shape_navigation_bar_item_btn_bg_h=0x7f020022;
        public static final int shape_rect_bg_h=0x7f020023;
        public static final int shape_rect_bg_n=0x7f020024;
        public static final int shape_round_corner_rect_bg_n=0x7f020025;
        public static final int shape_setting_item_bg_h=0x7f020026;
        public static final int shape_setting_item_bg_n=0x7f020027;
    }
    public static final class id {
        public static final int RelativeLayout1=0x7f09003e;
        public static final int adView=0x7f090023;
        public static final int album_cancel_btn=0x7f090002;
        public static final int album_gridview=0x7f090000;
        public static final int album_gridview_check_tag_iv=0x7f09001b;
        public static final int album_gridview_cover_iv=0x7f09001a;
        public static final int album_gridview_thumbnail_iv=0x7f090019;
        public static final int album_group_lv=0x7f090005;
        public static final int album_group_no_photo_tag_tv=0x7f090004;
        public static final int album_select_tag_tv=0x7f090001;
        public static final int album_send_btn=0x7f090003;
        public static final int checkbox_setting_item_checkbox=0x7f090022;
        public static final int checkbox_setting_item_title=0x7f090021;
        public static final int code_input_1_et=0x7f09000c;
        public static final int code_input_2_et=0x7f09000d;
        public static final int code_input_3_et=0x7f09000e;
        public static final int code_input_4_et=0x7f09000f;
        public static final int code_input_5_et=0x7f090010;
        public static final int cubic_drive_tasks_lv=0x7f090007;
        public static final int cubic_drive_tasks_lv_row_invalid_time_tv=0x7f09001f;
        public static final int cubic_drive_tasks_lv_row_receive_code_tv=0x7f09001e;
        public static final int cubic_drive_tasks_nodata_tag_tv=0x7f090006;
        public static final int finishBtn=0x7f090011;
        public static final int gridView=0x7f090020;
        public static final int homepage_btn1=0x7f090009;
        public static final int homepage_btn2=0x7f09000a;
        public static final int homepage_btn3=0x7f09000b;
        public static final int include1=0x7f090008;
        public static final int keyboard_btn0=0x7f090035;
        public static final int keyboard_btn1=0x7f09002b;
        public static final int keyboard_btn2=0x7f09002c;
        public static final int keyboard_btn3=0x7f09002d;
        public static final int keyboard_btn4=0x7f09002e;
        public static final int keyboard_btn5=0x7f09002f;
        public static final int keyboard_btn6=0x7f090030;
        public static final int keyboard_btn7=0x7f090031;
        public static final int keyboard_btn8=0x7f090032;
        public static final int keyboard_btn9=0x7f090033;
        public static final int keyboard_btn_del=0x7f090036;
        public static final int keyboard_btn_empty=0x7f090034;
        public static final int main_setting_listview=0x7f090017;
        public static final int minput_btn1=0x7f090012;
        public static final int minput_btn2=0x7f090013;
        public static final int minput_btn3=0x7f090014;
        public static final int minput_btn4=0x7f090015;
        public static final int minput_btn5=0x7f090016;
        public static final int navi_indeterminate_progressbar=0x7f09002a;
        public static final int navi_left_button=0x7f090025;
        public static final int navi_left_line=0x7f090029;
        public static final int navi_right_button=0x7f090026;
        public static final int navi_right_line=0x7f090028;
        public static final int navi_title_textview=0x7f090027;
        public static final int navigation_bar=0x7f090024;
        public static final int photo_album_name_tv=0x7f09001d;
        public static final int photo_album_thumbnail_iv=0x7f09001c;
        public static final int progress_title=0x7f09003a;
        public static final int progress_view_bytes_processed_tv=0x7f090039;
        public static final int progress_view_center_text_tv=0x7f09003f;
        public static final int progress_view_entity_index_tv=0x7f09003b;
        public static final int progress_view_finish_btn=0x7f09003d;
        public static final int progress_view_progress_bar=0x7f090038;
        public static final int progress_view_result_rl=0x7f09003c;
        public static final int progress_view_success_tag_tv=0x7f090040;
        public static final int progress_view_upload_success_title_tv=0x7f090041;
        public static final int progress_view_wrapper_rl=0x7f090037;
        public static final int setting_app_version_tv=0x7f090018;
        public static final int menu_settings=0x7f090042;
    }
    public static final class layout {
        public static final int activity_album=0x7f030000;
        public static final int activity_album_group=0x7f030001;
        public static final int activity_cubicdrive_tasks=0x7f030002;
        public static final int activity_main=0x7f030003;
        public static final int activity_progress=0x7f030004;
        public static final int activity_receive_code_input=0x7f030005;
        public static final int activity_receive_code_m_input=0x7f030006;
        public static final int activity_setting=0x7f030007;
        public static final int album_gridview_item=0x7f030008;
        public static final int album_group_lv_row=0x7f030009;
        public static final int cubic_drive_tasks_lv_row=0x7f03000a;
        public static final int fragment_gridview_photo_album=0x7f03000b;
        public static final int setting_row_checkbox=0x7f03000c;
        public static final int view_adview=0x7f03000d;
        public static final int view_navigation_bar=0x7f03000e;
        public static final int view_notification=0x7f03000f;
        public static final int view_num_keyboard=0x7f030010;
        public static final int view_progress=0x7f030011;
    }
    public static final class menu {
        public static final int activity_main=0x7f080000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int back=0x7f050010;
        public static final int blank=0x7f050033;
        public static final int cancel=0x7f05000d;
        public static final int delete_task_fail=0x7f050027;
        public static final int delete_task_success=0x7f050026;
        public static final int delete_task_tag_message=0x7f050025;
        public static final int download_fail_tag=0x7f05001b;
        public static final int download_success_tag=0x7f05001a;
        public static final int expire_time=0x7f05001e;
        public static final int iknow=0x7f05000e;
        public static final int images_uploaded=0x7f050004;
        public static final int is_code_checking=0x7f050012;
        public static final int is_sending=0x7f05000b;
        public static final int is_sending_compress=0x7f05000c;
        public static final int max_count_photo_selecting=0x7f050028;
        public static final int menu_settings=0x7f050005;
        public static final int no0=0x7f050032;
        public static final int no1=0x7f050029;
        public static final int no2=0x7f05002a;
        public static final int no3=0x7f05002b;
        public static final int no4=0x7f05002c;
        public static final int no5=0x7f05002d;
        public static final int no6=0x7f05002e;
        public static final int no7=0x7f05002f;
        public static final int no8=0x7f050030;
        public static final int no9=0x7f050031;
        public static final int no_history=0x7f050015;
        public static final int no_photo=0x7f050014;
        public static final int not_net_tag=0x7f050021;
        public static final int not_wifi_tag_message_receive=0x7f050024;
        public static final int not_wifi_tag_message_send=0x7f050023;
        public static final int not_wifi_tag_title=0x7f050022;
        public static final int ok=0x7f05000f;
        public static final int photo_album=0x7f050016;
        public static final int plz_input_receive_code=0x7f05001f;
        public static final int receive_code_error=0x7f050020;
        public static final int receive_image=0x7f050003;
        public static final int receiving=0x7f05000a;
        public static final int redownload=0x7f050008;
        public static final int refresh=0x7f050007;
        public static final int retry=0x7f050009;
        public static final int send=0x7f050002;
        public static final int send_image=0x7f050001;
        public static final int setting=0x7f050006;
        public static final int setting_compress_when_uploading=0x7f050011;
        public static final int setting_disable_when_being_received=0x7f050013;
        public static final int upload_fail_tag=0x7f05001c;
        public static final int upload_success_tag=0x7f050019;
        public static final int web_set=0x7f05001d;
        public static final int web_tag=0x7f050018;
        public static final int wifi_tag=0x7f050017;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
        public static final int NaviagtionBarBtnLine=0x7f060005;
        public static final int NaviagtionBarItemBtn=0x7f060004;
        public static final int NaviagtionBarTitle=0x7f060003;
        public static final int NavigationBar=0x7f060002;
        public static final int NotificationView=0x7f060006;
        public static final int album_buttom_btn=0x7f060008;
        public static final int code_input_btn=0x7f06000a;
        public static final int code_input_btn_xlarg=0x7f06000b;
        public static final int code_input_et=0x7f060009;
        public static final int homepageButton=0x7f060007;
        public static final int keyboard_btn=0x7f06000c;
        public static final int keyboard_btn_xlarg=0x7f06000d;
    }
}
