// Plain stand-in for VTM's Android map view (MapView), written for this project; not the library's code.
package org.oscim.android;

import android.content.Context;
import android.view.GestureDetector;
import android.view.View;

import java.util.ArrayList;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/** Draws nothing; holds the Map and turns a long press into Gesture.LONG_PRESS for the layers. */
public class MapView extends View {
    private final Map map;
    private final GestureDetector detector;

    public MapView(Context context) {
        super(context);
        map = new Map(this);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(android.view.MotionEvent e) {
                dispatchLongPress(e.getX(), e.getY());
            }
        });
    }

    public Map map() { return map; }

    /** Releases the layers; the view is not used afterwards. */
    public void onDestroy() { map.layers().clear(); }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        detector.onTouchEvent(event);
        return true;
    }

    private void dispatchLongPress(final float x, final float y) {
        MotionEvent event = new MotionEvent() {
            @Override public float getX() { return x; }
            @Override public float getY() { return y; }
        };
        // A snapshot, as a listener may add or remove layers while handling the gesture.
        for (Layer layer : new ArrayList<>(map.layers())) {
            if (layer instanceof GestureListener
                    && ((GestureListener) layer).onGesture(Gesture.LONG_PRESS, event)) {
                return;
            }
        }
    }
}
