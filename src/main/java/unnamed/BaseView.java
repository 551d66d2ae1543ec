package unnamed;

import android.view.View;

/**
 * Holds a view which is created on demand, a set of menu entries and an optional listener which is
 * asked to redraw when the entries change while the view is shown.
 */
public abstract class BaseView  {
	/**
	 * Computed once at class load, so SessionHolder.session must be set before BaseView is first
	 * used. For example, 126 pixels per cm gives 1600 (5 inches).
	 */
	public final static int defaultSize = SessionHolder.session.getPixelsPerCm() * 254 * 5 / 100;
	private FormActivity listener; // Listener to platform
	private MenuManager menu;
	private UiHandler handler;
	protected View view; // Overriding class may use specific derived type
	protected BaseView() {
		// Called from the constructor before subclass field initialisers run, so overrides must
		// not rely on subclass fields.
		menu = createMenu();
	}
	abstract MenuManager createMenu();
	protected abstract View createView();
	/**
	 * UNSPECIFIED takes the larger of spec and default, AT_MOST the smaller, and EXACTLY the spec
	 * size.
	 */
	public static int measure(int widthMeasureSpec, int defaultWidth) {
		int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int specSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int width = specSize;
		switch (specMode) {
		case View.MeasureSpec.UNSPECIFIED:
			width = Math.max(specSize, defaultWidth);
			break;
		case View.MeasureSpec.AT_MOST:
			width = Math.min(specSize, defaultWidth);
			break;
		case View.MeasureSpec.EXACTLY:
			width = specSize;
			break;
		}
		return width;
	}
	public final void setListener(FormActivity listener) {
		this.listener = listener;
	}
	public final void addCommand(MenuEntry command) {
		menu.addItem(command);
		// A redraw is requested only when a listener is set and the view exists and is shown.
		if (listener != null) {
			if (view != null ? view.isShown() : false) {
				listener.scheduleRedraw();
			}
		}
	}
	public final void removeCommand(MenuEntry command) {
		menu.removeItem(command);
		if (listener != null) {
			if (view != null ? view.isShown() : false) {
				listener.scheduleRedraw();
			}
		}
	}
	public final MenuManager getMenu() {
		return menu;
	}
	public View getView() {
		// The view and handler are created together on first request, so getHandler returns null
		// until then. The handler comes first: a list posts its changes to it once its view exists.
		if (view == null) {
			handler = new UiHandler();
			view = createView();
		}
		return view;
	}
	public final UiHandler getHandler() {
		return handler;
	}
	public final boolean isShown() {
		return view != null ? view.isShown() : false;
	}
}
