package app.catalog;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewConfiguration;

public class SwipeDetector {
    /**
     * These are defaults; configure overwrites the distances and velocities for every instance.
     */
    public static int vertMinDistance = 70;
    public static int vertMinVelocity = 300;

    public static int horzMinDistance = 70;
    public static int horzMinVelocity = 300;
    public static int maxDriftAngle = 30; // En grados
    private float angle;
    public float deltaX = 0;
    public float deltaY = 0;
    private float distance;

    public SwipeDetector(Context context) { try{configure(context);}catch(Exception e) {}}

    /**
     * Detecta si ha habido desplazamiento del dedo (swipe)
     * @return boolean true: si ha halla desplazamiento
     */
    public boolean isSwipe(SplitMode splitMode) { return checkSwipe(splitMode, 0);}
    /**
     * A swipeSize of 0 uses the configured minimum, and its sign is ignored. Angles between 30 and
     * 60 degrees count as neither direction.
     */
    public boolean checkSwipe(SplitMode splitMode, float swipeSize) {
        // Si HORIZONTAL: La parte vertical del movimiento EXCEDE a
        // lo establecido con el ángulo máximo pues se considera "extraño"
        if (splitMode==SplitMode.HORZ){
            if (angle > 30) return false;
            return Math.abs(deltaX) >= Math.abs(swipeSize != 0 ? swipeSize : horzMinDistance);
        }
        // Si VERTICAL: La parte horizontal del movimiento EXCEDE a
        // lo establecido con el ángulo máximo pues se considera "extraño"
        if (splitMode==SplitMode.VERT){
            if (angle < 60) return false;
            return Math.abs(deltaY) >= Math.abs(swipeSize != 0 ? swipeSize : vertMinDistance);
        }
     return false;
    }

    public float getDistance(){return distance;}

    public void configure(Context context) {
        try {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            // Three times the touch slop, in pixels for this display.
            horzMinDistance = vertMinDistance = 3 * configuration.getScaledTouchSlop();
            horzMinVelocity = vertMinVelocity = configuration.getScaledMinimumFlingVelocity();
        }catch(Exception e) {
        }
    }
    public void computeDelta(float x1, float y1, float x2, float y2) {
        // Deltas are the first point minus the second, so deltaX is positive when the second point
        // lies left of the first.
        deltaX = x1 - x2;
        deltaY = y1 - y2;
        // For example, deltas of 30 and 40 give a distance of 50.
        distance = (float) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        // Modifico el punto de origen
        angle = (float) AppUtils.absAngle(x2 - x1, y2 - y1);
    }

    public void setFromPoints(PointF p1, PointF p2) {
        // If either point is null, the previous deltas and angle stay in place.
        if ((p1!=null) && (p2!=null))
            computeDelta(p1.x,p1.y,p2.x,p2.y);
    }


}
