package com.valmelia.archiver;

public final class R {
    private R() {
    }

    public static final class array {
        public static int native_messages = 0x7f020000;

        private array() {
        }
    }

    public static final class color {
        public static int archive_icon_background = 0x7f030002;

        private color() {
        }
    }

    public static final class drawable {
        public static int archive_adaptive_foreground = 0x7f050000;
        public static int ic_language = 0x7f050007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accept = 0x7f0a0000;
        public static int access_revoked = 0x7f0a0001;
        public static int action_cancelled = 0x7f0a0002;
        public static int action_failed = 0x7f0a0003;
        public static int actions = 0x7f0a0004;
        public static int add_photos = 0x7f0a0005;
        public static int add_relay_license = 0x7f0a0006;
        public static int address_or_invite = 0x7f0a0007;
        public static int aes_limit = 0x7f0a0008;
        public static int app_name = 0x7f0a000a;
        public static int archive_closed = 0x7f0a000b;
        public static int archive_directory_password = 0x7f0a000c;
        public static int archive_format = 0x7f0a000d;
        public static int archive_format_named = 0x7f0a000e;
        public static int archive_incomplete = 0x7f0a000f;
        public static int archive_invite = 0x7f0a0010;
        public static int archive_name = 0x7f0a0011;
        public static int archive_password = 0x7f0a0012;
        public static int archive_size_limit = 0x7f0a0013;
        public static int archive_tasks = 0x7f0a0014;
        public static int archive_volume_limit = 0x7f0a0015;
        public static int archiving_start_failed = 0x7f0a0016;
        public static int ask_open_transfer = 0x7f0a0017;
        public static int back = 0x7f0a0018;
        public static int cancel = 0x7f0a0020;
        public static int cancelling = 0x7f0a0021;
        public static int change_selection = 0x7f0a0022;
        public static int change_selection_count = 0x7f0a0023;
        public static int check_member_password = 0x7f0a0024;
        public static int checking_archives = 0x7f0a0025;
        public static int checking_before_send = 0x7f0a0026;
        public static int checking_relay_license = 0x7f0a0027;
        public static int choose_archive_again = 0x7f0a0028;
        public static int choose_archive_volumes = 0x7f0a0029;
        public static int choose_files = 0x7f0a002a;
        public static int choose_jpeg = 0x7f0a002b;
        public static int choose_relay_pass = 0x7f0a002c;
        public static int clear_list = 0x7f0a002d;
        public static int close = 0x7f0a002e;
        public static int close_archive = 0x7f0a002f;
        public static int close_archive_question = 0x7f0a0030;
        public static int closing_archive = 0x7f0a0033;
        public static int closing_dialog = 0x7f0a0034;
        public static int code_matches = 0x7f0a0035;
        public static int compare_code = 0x7f0a0036;
        public static int compare_device_codes = 0x7f0a0037;
        public static int compare_with_sender = 0x7f0a0038;
        public static int confirm = 0x7f0a0039;
        public static int connecting = 0x7f0a003a;
        public static int copy_invite = 0x7f0a003b;
        public static int create_interrupted = 0x7f0a003c;
        public static int creating_archive = 0x7f0a003d;
        public static int decline = 0x7f0a003e;
        public static int default_archive_name = 0x7f0a003f;
        public static int delete_item = 0x7f0a0042;
        public static int delete_ready_archive = 0x7f0a0043;
        public static int delete_ready_hint = 0x7f0a0044;
        public static int delete_ready_question = 0x7f0a0045;
        public static int destination_folder_failed = 0x7f0a0046;
        public static int device_cloud_files = 0x7f0a0047;
        public static int direct_connection = 0x7f0a0048;
        public static int done = 0x7f0a0049;
        public static int drop_here = 0x7f0a004a;
        public static int duplicate_volume = 0x7f0a004c;
        public static int entire_archive = 0x7f0a004d;
        public static int entry_count = 0x7f0a004e;
        public static int extract = 0x7f0a004f;
        public static int extract_all = 0x7f0a0050;
        public static int extract_save = 0x7f0a0051;
        public static int extract_unavailable = 0x7f0a0052;
        public static int extracted_file_missing = 0x7f0a0053;
        public static int extracted_files_missing = 0x7f0a0054;
        public static int extracted_ready_hint = 0x7f0a0055;
        public static int extracting = 0x7f0a0056;
        public static int extracting_entries = 0x7f0a0057;
        public static int extraction_folder_unavailable = 0x7f0a0058;
        public static int file = 0x7f0a0059;
        public static int file_unavailable = 0x7f0a005a;
        public static int file_unavailable_named = 0x7f0a005b;
        public static int files_received_count = 0x7f0a005c;
        public static int find_devices = 0x7f0a005d;
        public static int finding_devices = 0x7f0a005e;
        public static int finding_recipient = 0x7f0a005f;
        public static int folder = 0x7f0a0060;
        public static int folder_empty = 0x7f0a0061;
        public static int forget_device = 0x7f0a0062;
        public static int forget_device_question = 0x7f0a0063;
        public static int format_file_limit = 0x7f0a0064;
        public static int found_count = 0x7f0a0065;
        public static int hashing_for_resume = 0x7f0a0066;
        public static int hidden_entries_count = 0x7f0a0067;
        public static int hide_names = 0x7f0a0068;
        public static int image_unavailable = 0x7f0a0069;
        public static int import_space = 0x7f0a006a;
        public static int importing_archive = 0x7f0a006b;
        public static int inbox = 0x7f0a006d;
        public static int incoming_transfer = 0x7f0a006e;
        public static int incorrect_password = 0x7f0a006f;
        public static int interface_language = 0x7f0a0071;
        public static int invite_needs_network = 0x7f0a0072;
        public static int invite_qr = 0x7f0a0073;
        public static int left = 0x7f0a0074;
        public static int left_pane = 0x7f0a0075;
        public static int list_failed = 0x7f0a0076;
        public static int member_search = 0x7f0a00b0;
        public static int message_join = 0x7f0a00b1;
        public static int mobile_transfer_limit = 0x7f0a00b2;
        public static int more_files = 0x7f0a00b3;
        public static int native_batch_limit = 0x7f0a00b4;
        public static int native_busy = 0x7f0a00b5;
        public static int native_changed = 0x7f0a00b6;
        public static int native_checksum = 0x7f0a00b7;
        public static int native_choose_archive = 0x7f0a00b8;
        public static int native_choose_entries = 0x7f0a00b9;
        public static int native_choose_format = 0x7f0a00ba;
        public static int native_choose_inputs = 0x7f0a00bb;
        public static int native_choose_send = 0x7f0a00bc;
        public static int native_contents_limit = 0x7f0a00bd;
        public static int native_encrypted_limit = 0x7f0a00be;
        public static int native_entry_ineligible = 0x7f0a00bf;
        public static int native_external_image = 0x7f0a00c0;
        public static int native_external_pgp = 0x7f0a00c1;
        public static int native_extract_failed = 0x7f0a00c2;
        public static int native_extract_invalid = 0x7f0a00c3;
        public static int native_file_limit = 0x7f0a00c4;
        public static int native_folder_failed = 0x7f0a00c5;
        public static int native_hide_names = 0x7f0a00c6;
        public static int native_https_address = 0x7f0a00c7;
        public static int native_input_changed = 0x7f0a00c8;
        public static int native_input_disappeared = 0x7f0a00c9;
        public static int native_input_missing = 0x7f0a00ca;
        public static int native_invite_invalid = 0x7f0a00cb;
        public static int native_invite_used = 0x7f0a00cc;
        public static int native_ipv4 = 0x7f0a00cd;
        public static int native_jpz_jpeg = 0x7f0a00ce;
        public static int native_jpz_single = 0x7f0a00cf;
        public static int native_key_changed = 0x7f0a00d0;
        public static int native_list_failed = 0x7f0a00d1;
        public static int native_memory = 0x7f0a00d2;
        public static int native_missing_volume = 0x7f0a00d3;
        public static int native_missing_volume_named = 0x7f0a00d4;
        public static int native_mixed_volumes = 0x7f0a00d5;
        public static int native_no_extract_data = 0x7f0a00d6;
        public static int native_offline = 0x7f0a00d7;
        public static int native_open_invalid = 0x7f0a00d8;
        public static int native_open_receive = 0x7f0a00d9;
        public static int native_output_limit = 0x7f0a00da;
        public static int native_password_format = 0x7f0a00db;
        public static int native_peer_data = 0x7f0a00dc;
        public static int native_peer_declined = 0x7f0a00dd;
        public static int native_peer_save = 0x7f0a00de;
        public static int native_permissions = 0x7f0a00df;
        public static int native_prepare_failed = 0x7f0a00e0;
        public static int native_prepared_unreadable = 0x7f0a00e1;
        public static int native_qr_file = 0x7f0a00e2;
        public static int native_qr_missing = 0x7f0a00e3;
        public static int native_read_failed = 0x7f0a00e4;
        public static int native_received_missing = 0x7f0a00e5;
        public static int native_relay_busy = 0x7f0a00e6;
        public static int native_relay_denied = 0x7f0a00e7;
        public static int native_relay_failed = 0x7f0a00e8;
        public static int native_relay_license = 0x7f0a00e9;
        public static int native_relay_unavailable = 0x7f0a00ea;
        public static int native_result_limit = 0x7f0a00eb;
        public static int native_resume_invite = 0x7f0a00ec;
        public static int native_retry_files = 0x7f0a00ed;
        public static int native_save_first = 0x7f0a00ee;
        public static int native_shorter_query = 0x7f0a00ef;
        public static int native_space = 0x7f0a00f0;
        public static int native_timeout = 0x7f0a00f1;
        public static int native_total_limit = 0x7f0a00f2;
        public static int native_transfer_failed = 0x7f0a00f3;
        public static int native_transfer_limit = 0x7f0a00f4;
        public static int native_tree_limit = 0x7f0a00f5;
        public static int native_unsupported_7z = 0x7f0a00f6;
        public static int native_unsupported_format = 0x7f0a00f7;
        public static int native_verify_failed = 0x7f0a00f8;
        public static int native_zip_input_changed = 0x7f0a00f9;
        public static int native_zip_input_disappeared = 0x7f0a00fa;
        public static int nearby = 0x7f0a00fc;
        public static int network_transfer = 0x7f0a00fd;
        public static int no_devices = 0x7f0a00fe;
        public static int no_files = 0x7f0a00ff;
        public static int no_matches = 0x7f0a0100;
        public static int no_viewer = 0x7f0a0101;
        public static int notify_progress = 0x7f0a0103;
        public static int open = 0x7f0a0104;
        public static int open_another_archive = 0x7f0a0105;
        public static int open_archive_hint = 0x7f0a0106;
        public static int open_as_archive = 0x7f0a0107;
        public static int open_file = 0x7f0a0108;
        public static int open_named_failed = 0x7f0a0109;
        public static int open_received = 0x7f0a010a;
        public static int open_received_failed = 0x7f0a010b;
        public static int opening_named = 0x7f0a010c;
        public static int operation_cancelled = 0x7f0a010d;
        public static int operation_failed = 0x7f0a010e;
        public static int partial_file_warning = 0x7f0a010f;
        public static int partial_folder_warning = 0x7f0a0110;
        public static int password = 0x7f0a0111;
        public static int password_optional = 0x7f0a0112;
        public static int password_protected = 0x7f0a0113;
        public static int paste_invite = 0x7f0a0114;
        public static int preparing_archive = 0x7f0a0115;
        public static int preparing_files = 0x7f0a0116;
        public static int preparing_invite = 0x7f0a0117;
        public static int preparing_preview = 0x7f0a0118;
        public static int preparing_request = 0x7f0a0119;
        public static int preparing_save = 0x7f0a011a;
        public static int preview = 0x7f0a011b;
        public static int provider_destination_failed = 0x7f0a011c;
        public static int provider_file_failed = 0x7f0a011d;
        public static int provider_folder_listing_failed = 0x7f0a011e;
        public static int qr_size_limit = 0x7f0a011f;
        public static int read_qr_image = 0x7f0a0122;
        public static int reading_contents = 0x7f0a0123;
        public static int reading_directory = 0x7f0a0124;
        public static int reading_qr = 0x7f0a0125;
        public static int ready_show_qr = 0x7f0a0126;
        public static int ready_to_save = 0x7f0a0127;
        public static int receive_files = 0x7f0a0128;
        public static int received_files = 0x7f0a0129;
        public static int received_named = 0x7f0a012a;
        public static int received_sha_ok = 0x7f0a012b;
        public static int receiver_saving = 0x7f0a012c;
        public static int receiving_files = 0x7f0a012d;
        public static int recent_archives = 0x7f0a012e;
        public static int recipient_accept_hint = 0x7f0a012f;
        public static int relay_license_active = 0x7f0a0130;
        public static int relay_license_hint = 0x7f0a0131;
        public static int remove_device = 0x7f0a0132;
        public static int remove_inbox = 0x7f0a0133;
        public static int remove_inbox_question = 0x7f0a0134;
        public static int removing_incoming = 0x7f0a0135;
        public static int removing_ready_zip = 0x7f0a0136;
        public static int replace_relay_license = 0x7f0a0137;
        public static int resume_bytes = 0x7f0a0138;
        public static int retained_bytes = 0x7f0a0139;
        public static int retry_sending = 0x7f0a013a;
        public static int return_to_archive = 0x7f0a013b;
        public static int right = 0x7f0a013c;
        public static int right_pane = 0x7f0a013d;
        public static int save_archive = 0x7f0a013e;
        public static int save_failed = 0x7f0a013f;
        public static int save_folder_failed = 0x7f0a0140;
        public static int save_interrupted = 0x7f0a0141;
        public static int save_named = 0x7f0a0142;
        public static int save_named_failed = 0x7f0a0143;
        public static int save_to_files = 0x7f0a0144;
        public static int saved = 0x7f0a0145;
        public static int saved_devices = 0x7f0a0146;
        public static int saved_named = 0x7f0a0147;
        public static int saving = 0x7f0a0148;
        public static int saving_archive = 0x7f0a0149;
        public static int saving_file = 0x7f0a014a;
        public static int saving_folder = 0x7f0a014b;
        public static int saving_inbox = 0x7f0a014c;
        public static int search = 0x7f0a014d;
        public static int select_items = 0x7f0a014e;
        public static int selected_count = 0x7f0a0150;
        public static int selected_entries = 0x7f0a0151;
        public static int selected_files_count = 0x7f0a0152;
        public static int selected_peer = 0x7f0a0153;
        public static int send = 0x7f0a0154;
        public static int send_files = 0x7f0a0155;
        public static int send_to_device = 0x7f0a0156;
        public static int sender_prepares_files = 0x7f0a0157;
        public static int sending = 0x7f0a0158;
        public static int sent = 0x7f0a0159;
        public static int session_bytes = 0x7f0a015a;
        public static int share_archive = 0x7f0a015b;
        public static int share_file = 0x7f0a015c;
        public static int share_invite = 0x7f0a015d;
        public static int shortcut_create = 0x7f0a015e;
        public static int shortcut_open = 0x7f0a015f;
        public static int show_more = 0x7f0a0160;
        public static int skipped_count = 0x7f0a0161;
        public static int source_access_revoked = 0x7f0a0162;
        public static int starting_receive = 0x7f0a0163;
        public static int starting_receiver = 0x7f0a0164;
        public static int stop_receiving = 0x7f0a0169;
        public static int stopping_operation = 0x7f0a016a;
        public static int stopping_transfer = 0x7f0a016b;
        public static int supported_formats = 0x7f0a016c;
        public static int supported_read_formats = 0x7f0a016d;
        public static int system_interrupted = 0x7f0a016f;
        public static int system_language = 0x7f0a0170;
        public static int task_start_failed = 0x7f0a0172;
        public static int time_remaining = 0x7f0a0174;
        public static int total_input_limit = 0x7f0a0177;
        public static int transfer = 0x7f0a0178;
        public static int transfer_cancelled = 0x7f0a0179;
        public static int transfer_declined = 0x7f0a017a;
        public static int transfer_file_count_limit = 0x7f0a017b;
        public static int transfer_paused = 0x7f0a017c;
        public static int transfer_progress = 0x7f0a017d;
        public static int up = 0x7f0a017e;
        public static int verified_count = 0x7f0a017f;
        public static int verified_with_skipped = 0x7f0a0180;
        public static int verify_archive = 0x7f0a0181;
        public static int verifying_archive = 0x7f0a0182;
        public static int verifying_files = 0x7f0a0183;
        public static int via_internet = 0x7f0a0184;
        public static int volume_size_limit = 0x7f0a0185;
        public static int waiting_delivery = 0x7f0a0186;
        public static int waiting_file_list = 0x7f0a0187;
        public static int waiting_recipient = 0x7f0a0188;
        public static int waiting_sender = 0x7f0a0189;
        public static int zip_count_limit = 0x7f0a018a;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Archiver = 0x7f0b000a;

        private style() {
        }
    }

    public static final class xml {
        public static int locales_config = 0x7f0d0000;
        public static int shared_files = 0x7f0d0001;
        public static int shortcuts = 0x7f0d0002;

        private xml() {
        }
    }
}
