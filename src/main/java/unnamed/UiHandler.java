/*
 * Applies view changes posted as messages on the handler's thread. A message with what 2 asks a
 * ViewGroup for a new layout. A message with what 1 edits the item list of a ChoiceAdapter and
 * then tells the adapter its data changed. Messages with any other what are ignored.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import java.util.Vector;

public final class UiHandler extends Handler {
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 2:
                ((ViewGroup) msg.obj).requestLayout();
                break;
            case 1: {
                boolean removeAll = false;
                int action = msg.arg1;
                int index = msg.arg2;
                // obj must hold the ChoiceEntry at index 0 and the ChoiceAdapter at index 1. arg1
                // picks the edit and arg2 the position.
                Object[] data = (Object[]) msg.obj;
                ChoiceEntry item = (ChoiceEntry) data[0];
                ChoiceAdapter adapter = (ChoiceAdapter) data[1];
                Vector items = adapter.getItems();
                // arg1 picks the edit: 1000 appends, 1001 inserts at arg2, 1002 replaces at arg2,
                // 1003 removes; any other value changes nothing but still notifies the adapter.
                switch (action) {
                    case 1000:
                        items.add(item);
                        break;
                    case 1001:
                        items.insertElementAt(item, index);
                        break;
                    case 1002:
                        items.setElementAt(item, index); // Set.
                        break;
                    case 1003:
                        // A negative index removes every item.
                        if (index >= 0) {
                            items.removeElementAt(index);
                        } else {
                            removeAll = true;
                        }
                        break;
                }
                // Even a clear needs a ChoiceEntry at data[0], since that cast runs first.
                if (removeAll) {
                    items.clear();
                }
                adapter.notifyDataSetChanged();
            }
            break;
        }
    }
}
