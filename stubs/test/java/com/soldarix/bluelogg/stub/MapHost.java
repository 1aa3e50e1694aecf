// A stand-in for the map renderer that Google Play services lends the Maps SDK (absent under the
// host): a GoogleMap that keeps the markers the app adds, and the SDK's camera-update and
// marker-icon factories, which keep the camera calls the app makes.
package com.soldarix.bluelogg.stub;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class MapHost {
    /** The markers on the map, in the order the app added them (clear() empties it). */
    public final List<MarkerOptions> markers = new ArrayList<>();
    /** The camera updates the app asked the SDK for, by factory method name. */
    public final List<String> camera = new ArrayList<>();
    public final GoogleMap map;

    public MapHost() {
        install(CameraUpdateFactory.class, true);
        install(BitmapDescriptorFactory.class, false);
        map = new GoogleMap((IGoogleMapDelegate) renderer(IGoogleMapDelegate.class, false, true));
    }

    /** Hands the SDK factory its renderer part, through the factory's one static setter. */
    private void install(Class<?> factory, boolean camera) {
        for (Method setter : factory.getDeclaredMethods()) {
            Class<?>[] types = setter.getParameterTypes();
            if (Modifier.isStatic(setter.getModifiers()) && setter.getReturnType() == void.class
                    && types.length == 1 && types[0].isInterface()) {
                try {
                    setter.invoke(null, renderer(types[0], camera, false));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The renderer's side of an SDK interface: keeps what the app asks, answers with handles. */
    private Object renderer(Class<?> type, boolean camera, boolean map) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            if (camera) {
                this.camera.add(method.getName());
            }
            if (map && method.getName().equals("addMarker")) {
                markers.add((MarkerOptions) args[0]);
            }
            if (map && method.getName().equals("clear")) {
                markers.clear();
            }
            Class<?> result = method.getReturnType();
            if (result.isPrimitive() && result != void.class) {
                return Array.get(Array.newInstance(result, 1), 0);
            } else if (result == String.class) {
                return type.getName();
            }
            return result.isInterface() ? renderer(result, false, false) : null;
        });
    }
}
