package im.sum.viewer.list_adapters;

/**
 * Told whether any item of a selectable list is selected.
 */
public interface OnSelectObserver {
    void onItemSelected(boolean anySelected);
}
