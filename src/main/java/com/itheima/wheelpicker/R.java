package com.itheima.wheelpicker;

public final class R {
  private R() {}

  public static final class array {
    public static int WheelArrayDefault=0x7f030000;

    public static int WheelArrayWeek=0x7f030001;

    private array() {}
  }

  public static final class attr {
    public static int wheel_atmospheric=0x7f0404d3;

    public static int wheel_curtain=0x7f0404d4;

    public static int wheel_curtain_color=0x7f0404d5;

    public static int wheel_curved=0x7f0404d6;

    public static int wheel_cyclic=0x7f0404d7;

    public static int wheel_data=0x7f0404d8;

    public static int wheel_indicator=0x7f0404d9;

    public static int wheel_indicator_color=0x7f0404da;

    public static int wheel_indicator_size=0x7f0404db;

    public static int wheel_item_align=0x7f0404dc;

    public static int wheel_item_space=0x7f0404dd;

    public static int wheel_item_text_color=0x7f0404de;

    public static int wheel_item_text_size=0x7f0404df;

    public static int wheel_maximum_width_text=0x7f0404e0;

    public static int wheel_maximum_width_text_position=0x7f0404e1;

    public static int wheel_same_width=0x7f0404e2;

    public static int wheel_selected_item_position=0x7f0404e3;

    public static int wheel_selected_item_text_color=0x7f0404e4;

    public static int wheel_visible_item_count=0x7f0404e5;

    private attr() {}
  }

  public static final class dimen {
    public static int WheelIndicatorSize=0x7f070000;

    public static int WheelItemSpace=0x7f070001;

    public static int WheelItemTextSize=0x7f070002;

    public static int WheelMargins=0x7f070003;

    private dimen() {}
  }

  public static final class id {
    public static int center=0x7f0a0082;

    public static int left=0x7f0a0137;

    public static int right=0x7f0a01e0;

    public static int wheel_date_picker_day=0x7f0a02a2;

    public static int wheel_date_picker_day_tv=0x7f0a02a3;

    public static int wheel_date_picker_month=0x7f0a02a4;

    public static int wheel_date_picker_month_tv=0x7f0a02a5;

    public static int wheel_date_picker_year=0x7f0a02a6;

    public static int wheel_date_picker_year_tv=0x7f0a02a7;

    private id() {}
  }

  public static final class layout {
    public static int view_wheel_date_picker=0x7f0d00b1;

    private layout() {}
  }

  public static final class string {
    public static int Day=0x7f110000;

    public static int Month=0x7f110001;

    public static int Year=0x7f110002;

    private string() {}
  }

  public static final class styleable {
    public static int[] WheelPicker={
      0x7f0404d3, 0x7f0404d4, 0x7f0404d5, 0x7f0404d6, 0x7f0404d7,
      0x7f0404d8, 0x7f0404d9, 0x7f0404da, 0x7f0404db, 0x7f0404dc,
      0x7f0404dd, 0x7f0404de, 0x7f0404df, 0x7f0404e0, 0x7f0404e1,
      0x7f0404e2, 0x7f0404e3, 0x7f0404e4, 0x7f0404e5
    };

    public static int WheelPicker_wheel_atmospheric=0;

    public static int WheelPicker_wheel_curtain=1;

    public static int WheelPicker_wheel_curtain_color=2;

    public static int WheelPicker_wheel_curved=3;

    public static int WheelPicker_wheel_cyclic=4;

    public static int WheelPicker_wheel_data=5;

    public static int WheelPicker_wheel_indicator=6;

    public static int WheelPicker_wheel_indicator_color=7;

    public static int WheelPicker_wheel_indicator_size=8;

    public static int WheelPicker_wheel_item_align=9;

    public static int WheelPicker_wheel_item_space=10;

    public static int WheelPicker_wheel_item_text_color=11;

    public static int WheelPicker_wheel_item_text_size=12;

    public static int WheelPicker_wheel_maximum_width_text=13;

    public static int WheelPicker_wheel_maximum_width_text_position=14;

    public static int WheelPicker_wheel_same_width=15;

    public static int WheelPicker_wheel_selected_item_position=16;

    public static int WheelPicker_wheel_selected_item_text_color=17;

    public static int WheelPicker_wheel_visible_item_count=18;

    private styleable() {}
  }
}
