package com.galrimex.lagu.pop;

import android.app.Application;

/**
 * Base class of AndromoApplication; it adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
