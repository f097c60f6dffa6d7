package com.elrilor;

public final class R {
    public static final class attr {
        public static final int animation_duration = 2130771970;
        public static final int bottom_layout = 2130771968;
        public static final int breakline = 2130771977;
        public static final int horizontal_spacing = 2130771974;
        public static final int layout_spacing = 2130771976;
        public static final int overlap_ratio = 2130771971;
        public static final int slideable_to_bottom = 2130771973;
        public static final int slideable_to_top = 2130771972;
        public static final int top_layout = 2130771969;
        public static final int vertical_spacing = 2130771975;
    }

    public static final class id {
        public static final int description = 2131624094;
        public static final int editText1 = 2131624002;
        public static final int editText2 = 2131624003;
        public static final int editText3 = 2131624004;
        public static final int editText4 = 2131624005;
        public static final int error = 2131624006;
        public static final int passcodeTitle = 2131624001;
    }

    public static final class layout {
        public static final int check_passcode_activity = 2130903056;
        public static final int passcode_setter_activity = 2130903087;
    }

    public static final class string {
        public static final int com_crashlytics_android_build_id = 2131099648;
        public static final int conflictPasscodes = 2131099649;
        public static final int passcodeDescription = 2131099650;
    }

    public static final class styleable {
        public static final int[] FlowLayout = new int[]{2130771974, 2130771975};
        public static final int[] FlowLayout_LayoutParams = new int[]{2130771976, 2130771977};
        public static final int FlowLayout_LayoutParams_breakline = 1;
        public static final int FlowLayout_LayoutParams_layout_spacing = 0;
        public static final int FlowLayout_horizontal_spacing = 0;
        public static final int FlowLayout_vertical_spacing = 1;
        public static final int[] PanelsLayout = new int[]{2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973};
        public static final int PanelsLayout_animation_duration = 2;
        public static final int PanelsLayout_bottom_layout = 0;
        public static final int PanelsLayout_overlap_ratio = 3;
        public static final int PanelsLayout_slideable_to_bottom = 5;
        public static final int PanelsLayout_slideable_to_top = 4;
        public static final int PanelsLayout_top_layout = 1;
    }

}
