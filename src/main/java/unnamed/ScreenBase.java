package unnamed;

/**
 * Base class for screens.
 */
public abstract class ScreenBase extends BaseView implements Component
{

    /**
     * Title of this screen, optional.
     */
    private String title;

    public final String getTitle() {
        return title;
    }

    protected final MenuManager createMenu() {
        return new MenuManager(this);
    }

    public final void dispatch(ScreenController controller) {
        getMenu().setListener(controller);
    }

    /**
     * Set (or clear) the title of this screen.
     *
     * @param title Title text, or null if no title.
     */
    public final void setTitle(String title) {
        this.title = title;
    }


    /**
     * Hook for derived classes; does nothing by default.
     * @see #onClose
     */
    protected void onOpen() {
    }


    /**
     * Hook for derived classes; does nothing by default.
     *
     * @see #onOpen
     */
    public void onClose() {
    }
    
    public final int getWidth() {
        // Falls back to the display size until a view exists.
        return view == null ? AndroidPlatform.getDisplayMetrics().widthPixels : view.getWidth();
    }

    public final int getHeight() {
        return view == null ? AndroidPlatform.getDisplayMetrics().heightPixels : view.getHeight();
    }
}
