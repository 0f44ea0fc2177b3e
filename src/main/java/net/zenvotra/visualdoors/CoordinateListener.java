package net.zenvotra.visualdoors;

public interface CoordinateListener {
    /**
     * Reports x and y together in one call; nothing else is passed.
     */
    void onPosition(int x, int y);
}
