package se.solneria.allakartor;

public final class R {
    public static final class array {
        public static final int pref_filter_main_menu_default_entries=0x7f050000;
        public static final int pref_filter_main_menu_default_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int allakartor=0x7f020000;
        public static final int badkartan=0x7f020001;
        public static final int cafekartan=0x7f020002;
        public static final int campingkartan=0x7f020003;
        public static final int flygkartan=0x7f020004;
        public static final int gymnasiekartan=0x7f020005;
        public static final int hotellkartan=0x7f020006;
        public static final int kyrkokartan=0x7f020007;
        public static final int marker=0x7f020008;
        public static final int mylocation=0x7f020009;
        public static final int no_image_100=0x7f02000a;
        public static final int no_image_50=0x7f02000b;
        public static final int no_userimage=0x7f02000c;
        public static final int pizzakartan=0x7f02000d;
        public static final int restaurangkartan=0x7f02000e;
        public static final int reviews=0x7f02000f;
        public static final int studentrabattkartan=0x7f020010;
        public static final int sushikartan=0x7f020011;
        public static final int vandrarhemskartan=0x7f020012;
        public static final int vintagekartan=0x7f020013;
        public static final int wifikartan=0x7f020014;
    }
    public static final class id {
        public static final int bottomtext=0x7f080017;
        public static final int bottomtext_left=0x7f080028;
        public static final int call=0x7f080034;
        public static final int city_text=0x7f080003;
        public static final int create_user_button=0x7f08000f;
        public static final int create_user_button2=0x7f080011;
        public static final int description=0x7f080022;
        public static final int description_text=0x7f080007;
        public static final int login_button=0x7f080010;
        public static final int main_icon=0x7f080012;
        public static final int main_title=0x7f080013;
        public static final int mapview=0x7f080024;
        public static final int my_location=0x7f08002f;
        public static final int name=0x7f08001e;
        public static final int number_of_pictures=0x7f08001d;
        public static final int password_text=0x7f08000b;
        public static final int phone=0x7f080020;
        public static final int picture_details=0x7f080014;
        public static final int picture_grid=0x7f080015;
        public static final int ratingbar=0x7f08002b;
        public static final int ratingbar1=0x7f080029;
        public static final int ratingbar2=0x7f08001f;
        public static final int ratingbar3=0x7f080018;
        public static final int repeat_password_text=0x7f08000d;
        public static final int review_button=0x7f08002d;
        public static final int review_date=0x7f08001a;
        public static final int review_list=0x7f08001b;
        public static final int review_list_picture=0x7f080016;
        public static final int search=0x7f080035;
        public static final int settings=0x7f08002e;
        public static final int street_address=0x7f080021;
        public static final int toptext=0x7f080019;
        public static final int txt_city=0x7f080004;
        public static final int txt_description=0x7f080008;
        public static final int txt_password=0x7f08000c;
        public static final int txt_repeat_password=0x7f08000e;
        public static final int txt_useremail=0x7f08000a;
        public static final int txt_username=0x7f080002;
        public static final int txt_zip=0x7f080006;
        public static final int upload=0x7f080033;
        public static final int useremail_text=0x7f080009;
        public static final int username_text=0x7f080001;
        public static final int venue_detail_picture=0x7f08001c;
        public static final int venue_details_map=0x7f080023;
        public static final int venue_list_picture=0x7f080027;
        public static final int venue_map=0x7f080025;
        public static final int venue_mapview=0x7f080026;
        public static final int view_images=0x7f080031;
        public static final int view_map=0x7f080030;
        public static final int welcome_text=0x7f080000;
        public static final int write_review=0x7f080032;
        public static final int write_review_description=0x7f08002c;
        public static final int write_review_header=0x7f08002a;
        public static final int zip_text=0x7f080005;
    }
    public static final class layout {
        public static final int create_user=0x7f030000;
        public static final int login=0x7f030001;
        public static final int main_row=0x7f030002;
        public static final int picture_details=0x7f030003;
        public static final int picture_grid=0x7f030004;
        public static final int review_row=0x7f030005;
        public static final int settings=0x7f030006;
        public static final int venue_details=0x7f030007;
        public static final int venue_details_header=0x7f030008;
        public static final int venue_details_map=0x7f030009;
        public static final int venue_list=0x7f03000a;
        public static final int venue_map=0x7f03000b;
        public static final int venue_row=0x7f03000c;
        public static final int write_review=0x7f03000d;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
        public static final int venue_details_map_menu=0x7f070001;
        public static final int venue_details_menu=0x7f070002;
        public static final int venue_list_menu=0x7f070003;
        public static final int venue_map_menu=0x7f070004;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int conn_error_button=0x7f060003;
        public static final int conn_error_header=0x7f060001;
        public static final int conn_error_message=0x7f060002;
        public static final int search_hint=0x7f060005;
        public static final int search_label=0x7f060004;
    }
    public static final class xml {
        public static final int searchable=0x7f040000;
    }
}
