/*
 * Gathers layout ids as public static int fields that other code passes by name, and has no
 * methods. The first block holds fixed numbers, each the field's hex suffix written in decimal, so
 * 0x7F0C00AD appears as 2131493037. The second block copies its values from R's layout entries
 * when the class is first initialized, so those fields follow R rather than a number written here.
 */
package jp.solvolor.Player;

public abstract class LayoutIds {
	/**
	 * From here the ids count up by one to 0x7F0C00C7. 0x7F0C00AE has no field, so the value
	 * 2131493038 does not appear.
	 */
	public static int ID_7F0C00AD = 2131493037;
	public static int ID_7F0C00AF = 2131493039;
	public static int ID_7F0C00B0 = 2131493040;
	public static int ID_7F0C00B1 = 2131493041;
	public static int ID_7F0C00B2 = 2131493042;
	public static int ID_7F0C00B3 = 2131493043;
	public static int ID_7F0C00B4 = 2131493044;
	public static int ID_7F0C00B5 = 2131493045;
	public static int ID_7F0C00B6 = 2131493046;
	public static int ID_7F0C00B7 = 2131493047;
	public static int ID_7F0C00B8 = 2131493048;
	public static int ID_7F0C00B9 = 2131493049;
	public static int ID_7F0C00BA = 2131493050;
	public static int ID_7F0C00BB = 2131493051;
	public static int ID_7F0C00BC = 2131493052;
	public static int ID_7F0C00BD = 2131493053;
	public static int ID_7F0C00BE = 2131493054;
	public static int ID_7F0C00BF = 2131493055;
	public static int ID_7F0C00C0 = 2131493056;
	public static int ID_7F0C00C1 = 2131493057;
	public static int ID_7F0C00C2 = 2131493058;
	public static int ID_7F0C00C3 = 2131493059;
	public static int ID_7F0C00C4 = 2131493060;
	public static int ID_7F0C00C5 = 2131493061;
	public static int ID_7F0C00C6 = 2131493062;
	public static int ID_7F0C00C7 = 2131493063;
	/**
	 * From here two runs alternate line by line. A low run goes from 0x7F0C001F to 0x7F0C00AC, and
	 * a high run goes from 0x7F0C00C8 to 0x7F0C00E8. The order of the fields has no effect on
	 * their values.
	 */
	public static int ID_7F0C001F = 2131492895;
	public static int ID_7F0C00C8 = 2131493064;
	/**
	 * The low run jumps from 0x1F to 0x3F, a step of 32 in the stored number, from 2131492895 to
	 * 2131492927.
	 */
	public static int ID_7F0C003F = 2131492927;
	public static int ID_7F0C00C9 = 2131493065;
	public static int ID_7F0C0040 = 2131492928;
	public static int ID_7F0C00CA = 2131493066;
	public static int ID_7F0C0041 = 2131492929;
	public static int ID_7F0C00CB = 2131493067;
	public static int ID_7F0C0042 = 2131492930;
	public static int ID_7F0C00CD = 2131493069;
	public static int ID_7F0C0043 = 2131492931;
	public static int ID_7F0C00D2 = 2131493074;
	public static int ID_7F0C0044 = 2131492932;
	public static int ID_7F0C00D3 = 2131493075;
	public static int ID_7F0C0045 = 2131492933;
	public static int ID_7F0C00D4 = 2131493076;
	public static int ID_7F0C0046 = 2131492934;
	public static int ID_7F0C00D5 = 2131493077;
	public static int ID_7F0C0047 = 2131492935;
	public static int ID_7F0C00D6 = 2131493078;
	public static int ID_7F0C0049 = 2131492937;
	public static int ID_7F0C00D7 = 2131493079;
	public static int ID_7F0C004A = 2131492938;
	public static int ID_7F0C00D8 = 2131493080;
	/**
	 * The low run steps from 0x4A to 0x54 here, so 2131492938 is followed by 2131492948.
	 */
	public static int ID_7F0C0054 = 2131492948;
	public static int ID_7F0C00D9 = 2131493081;
	public static int ID_7F0C0055 = 2131492949;
	public static int ID_7F0C00DA = 2131493082;
	/**
	 * The low run resumes at 0x9A after 0x55, and the values between them have no field.
	 */
	public static int ID_7F0C009A = 2131493018;
	public static int ID_7F0C00DB = 2131493083;
	public static int ID_7F0C009B = 2131493019;
	public static int ID_7F0C00DC = 2131493084;
	public static int ID_7F0C009C = 2131493020;
	public static int ID_7F0C00DD = 2131493085;
	public static int ID_7F0C009F = 2131493023;
	public static int ID_7F0C00DE = 2131493086;
	public static int ID_7F0C00A0 = 2131493024;
	public static int ID_7F0C00DF = 2131493087;
	public static int ID_7F0C00A6 = 2131493030;
	public static int ID_7F0C00E0 = 2131493088;
	public static int ID_7F0C00A7 = 2131493031;
	public static int ID_7F0C00E1 = 2131493089;
	public static int ID_7F0C00A8 = 2131493032;
	public static int ID_7F0C00E3 = 2131493091;
	public static int ID_7F0C00A9 = 2131493033;
	public static int ID_7F0C00E5 = 2131493093;
	public static int ID_7F0C00AA = 2131493034;
	public static int ID_7F0C00E6 = 2131493094;
	public static int ID_7F0C00AB = 2131493035;
	public static int ID_7F0C00E7 = 2131493095;
	public static int ID_7F0C00AC = 2131493036;
	/**
	 * This is the last of the high run: 232 above the base 2131492864, giving 2131493096.
	 */
	public static int ID_7F0C00E8 = 2131493096;

	/*
	 * Named layouts that the code reads, each set from R. G and l are the names AreaCheckFragment
	 * uses for its screen and for the buttons of its update dialog.
	 */
	public static int activityMain = R.layout.activity_main;
	/**
	 * A camelCase field name maps to its snake_case resource, so alarmEdit reads
	 * R.layout.alarm_edit. Snake_case fields such as cell_purchase keep the resource name
	 * unchanged.
	 */
	public static int alarmEdit = R.layout.alarm_edit;
	public static int appInfo = R.layout.app_info;
	/**
	 * It keeps the resource name exactly, digit suffix included, so it reads R.layout.auto_const2.
	 */
	public static int auto_const2 = R.layout.auto_const2;
	public static int cell_purchase = R.layout.cell_purchase;
	public static int cell_share_target = R.layout.cell_share_target;
	public static int dialogCampaignImage = R.layout.dialog_campaign_image;
	public static int dialogCustomSchema = R.layout.dialog_custom_schema;
	public static int dialogHumanAntenna = R.layout.dialog_human_antenna;
	public static int dialogLoginOk = R.layout.dialog_login_ok;
	public static int dialogTimefreeDisclaimer = R.layout.dialog_timefree_disclaimer;
	public static int dialogUnpaid = R.layout.dialog_unpaid;
	public static int dlg_companion_banner = R.layout.dlg_companion_banner;
	public static int dlg_purchase = R.layout.dlg_purchase;
	public static int dlg_share = R.layout.dlg_share;
	public static int dlg_synchro_ad = R.layout.dlg_synchro_ad;
	/**
	 * The fields are sorted by name without regard to case, and '_' sorts before letters, so
	 * dlg_synchro_ad comes before dlgAreaOption and fragment_top before fragmentFmTuner.
	 */
	public static int dlgAreaOption = R.layout.dlg_area_option;
	public static int dlgJacket = R.layout.dlg_jacket;
	public static int dlgStationPicker = R.layout.dlg_station_picker;
	public static int frag_web = R.layout.frag_web;
	public static int fragment_information = R.layout.fragment_information;
	public static int fragment_search_result = R.layout.fragment_search_result;
	public static int fragment_time_table = R.layout.fragment_time_table;
	public static int fragment_top = R.layout.fragment_top;
	public static int fragmentFmTuner = R.layout.fragment_fm_tuner;
	public static int fragmentHowtoImages = R.layout.fragment_howto_images;
	public static int fragmentLogin = R.layout.fragment_login;
	public static int fragmentMylist = R.layout.fragment_mylist;
	public static int fragmentOffTimer = R.layout.fragment_off_timer;
	public static int fragmentOther = R.layout.fragment_other;
	public static int fragmentShare = R.layout.fragment_share;
	public static int fragmentStartGuide = R.layout.fragment_start_guide;
	public static int fragmentStationSelect = R.layout.fragment_station_select;
	/**
	 * G sits where its name sorts among the others, and it reads R.layout.area_check rather than a
	 * resource named after itself.
	 */
	public static int G = R.layout.area_check;
	public static int item_information = R.layout.item_information;
	public static int item_program = R.layout.item_program;
	/**
	 * Like G, l breaks the name-to-resource pattern, since it reads R.layout.dialog_update_check.
	 */
	public static int l = R.layout.dialog_update_check;
	public static int page_program_list = R.layout.page_program_list;
	public static int pageHowtoImage = R.layout.page_howto_image;
	public static int permissionDescription = R.layout.permission_description;
	public static int programRow = R.layout.program_row;
	public static int promo_dialog = R.layout.promo_dialog;
	public static int search_form2 = R.layout.search_form2;
	public static int search_result_item = R.layout.search_result_item;
	public static int search_result_item_no_image = R.layout.search_result_item_no_image;
	public static int songRow = R.layout.song_row;
	public static int startGuidePage = R.layout.start_guide_page;
	public static int stationGridItem = R.layout.station_grid_item;
	public static int stationSelectPage = R.layout.station_select_page;
	/**
	 * timeSeekPopup is the last named field, and it reads R.layout.time_seek_popup by the
	 * camelCase-to-snake_case mapping.
	 */
	public static int timeSeekPopup = R.layout.time_seek_popup;
}
