/*
 * A unit of process-start work: dependencies names the Component classes to run before it, and
 * create does the work with a Context and returns a result, which may be null.
 */
package app.init;

import android.content.Context;

import java.util.List;

/** A part that AppInitializer creates at process start, after the components it depends on. */
public interface Component {
    /** The Component classes to create first. */
    List dependencies();

    Object create(Context context);
}
