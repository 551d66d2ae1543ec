/*
 * Contract for a screen: its title, menu and commands, dispatch to a ScreenController, its Android
 * view, and whether it is shown.
 */
package unnamed;

import android.view.View;

public interface Component {
    
    String getTitle();

    MenuManager getMenu();
    
    void addCommand(MenuEntry command);
    
    void removeCommand(MenuEntry command);

    void dispatch(ScreenController controller);

    View getView();

    boolean isShown();
    
}
