package com.cybetec.stockflash;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
  public static final class attr {
  }
  public static final class dimen {
    public static final int activity_horizontal_margin=0x7f050000;
    public static final int activity_vertical_margin=0x7f050001;
  }
  public static final class drawable {
    public static final int ic_launcher=0x7f020000;
  }
  public static final class id {
    public static final int copyright=0x7f080001;
    public static final int linearLayout1=0x7f080000;
  }
  public static final class layout {
    public static final int main_layout=0x7f030000;
  }
  public static final class string {
    public static final int app_name=0x7f060000;
    public static final int backup_bootloader_recovery_title=0x7f060002;
    public static final int error_backup_cmd=0x7f060013;
    public static final int error_backup_not_found=0x7f060015;
    public static final int error_cmd_su_title=0x7f06000f;
    public static final int error_not_compatible=0x7f060010;
    public static final int error_sdcard_unmounted=0x7f060012;
    public static final int error_title=0x7f06000d;
    public static final int flash_kitkat_recovery_title=0x7f060003;
    public static final int flash_stock_title=0x7f060001;
    public static final int help_title=0x7f060009;
    public static final int info_title=0x7f060007;
    public static final int msg_title_ok=0x7f06000e;
    public static final int no=0x7f06000c;
    public static final int ok=0x7f06000a;
    public static final int reboot_category_title=0x7f060004;
    public static final int reboot_recovery_title=0x7f060006;
    public static final int reboot_title=0x7f060005;
    public static final int restore_confirm_msg=0x7f060019;
    public static final int restore_confirm_title=0x7f060018;
    public static final int restore_failed_title=0x7f060017;
    public static final int restore_success_title=0x7f060016;
    public static final int cybetec_help_category_title=0x7f060008;
    public static final int toast_generated_folder=0x7f060011;
    public static final int toast_generated_folder_error=0x7f060014;
    public static final int yes=0x7f06000b;
  }
  public static final class style {
    public static final int AppBaseTheme=0x7f070000;
    /** Application theme. */
    public static final int AppTheme=0x7f070001;
  }
  public static final class xml {
    public static final int stock_flash=0x7f040000;
  }
}
