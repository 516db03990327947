/*
 * Holds only constant int fields giving fixed identifiers for drawable resources, which are read
 * by name with no methods involved.
 */
package res;

/**
 * Fields for drawable resources.
 */
public final class DrawableIds {

    public static final int notification_action_background = 2131230867;

    public static final int notification_bg = 2131230868;

    public static final int notification_bg_low = 2131230869;

    public static final int notification_bg_low_normal = 2131230870;

    public static final int notification_bg_low_pressed = 2131230871;

    public static final int notification_bg_normal = 2131230872;

    public static final int notification_bg_normal_pressed = 2131230873;

    public static final int notification_icon_background = 2131230874;

    public static final int notification_template_icon_bg = 2131230875;

    public static final int notification_template_icon_low_bg = 2131230876;

    public static final int notification_tile_bg = 2131230877;

    public static final int notify_panel_notification_icon_bg = 2131230878;

    /**
     * Declaration order has no effect: this value sits below the consecutive run declared above
     * it.
     */
    public static final int abc_vector_test = 2131230804;
}
