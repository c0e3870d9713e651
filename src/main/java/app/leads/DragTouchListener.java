/*
 * Moves the overlay card up and down as the finger drags, by changing the y offset of the window's
 * layout params and reapplying them through the WindowManager. A press records the starting finger
 * position and offset, and each move sets the offset from the distance travelled since then.
 */
package app.leads;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public final class DragTouchListener implements View.OnTouchListener {
    public final WindowManager.LayoutParams params;
    public final WindowManager windowManager;
    public int startParamsY;
    public float startRawY;

    public DragTouchListener(WindowManager.LayoutParams params, WindowManager windowManager) {
        this.params = params;
        this.windowManager = windowManager;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent e) {
        int action = e.getAction();

        if (action == MotionEvent.ACTION_DOWN) { // Drag only vertically so the badge can never fly off the screen sideways

            startRawY = e.getRawY();
            startParamsY = params.y;
            // The press is recorded but not consumed.
            return false;
        }

        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            float deltaY = e.getRawY() - startRawY;
            // The offset is clamped at 0. For example, with a start offset of 200 px, dragging up
            // 250 px gives max(0, -50) = 0, so the card stops at its top position. There is no
            // lower limit.
            params.y = Math.max(0, startParamsY + (int) deltaY);

            try {
                // An update failure, such as when the view has already been removed, is ignored,
                // and the move is still reported as handled.
                windowManager.updateViewLayout(v, params);
            } catch (Exception e1) {
            }

            return true;
        }

        return false;
    }
}
