package unnamed;

import android.view.View;

/**
 * A displayable screen with a title, a menu, menu observers and a backing Android view.
 */
public interface Component {
    
    String getTitle();

    MenuManager getObservers();
    
    void addObserver(MenuEntry menu);
    
    void removeObserver(MenuEntry menu);

    void dispatch(ScreenController controller);

    View getView();

    boolean isShown();
    
}
