/*
 * Callbacks for a search query's start, each change of its text, and its close.
 */
package cn.tallarel.appplus.listener;

public interface OnQueryTextChangeListener {
    void onQueryTextChanged(String newText);

    void onQueryTextStart();

    void onQueryTextClosed();
}
