package com.zalrebex.project.interfaces;

import java.util.List;

/** The rows selected in a list (by their chats' jids), kept by the screen that shows the list. */
public interface SelectedListListener {
    boolean contains(String key);

    /** Selects the jid, or unselects it when it was selected: true when it is selected now. */
    boolean addOrRemove(String jid);

    void clearSelects();

    boolean isAnySelectedItems();

    /** The live list of selected jids, in the order they were selected. */
    List<String> getSelectedItems();
}
