package net.zenvotra.visualdoors;

public interface CoordinateListener {
    /**
     * Reports which seekbar moved, by the id given to its setup, and its new value.
     */
    void onPosition(int id, int value);
}
