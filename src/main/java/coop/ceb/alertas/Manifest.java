/*
 * Holds the name string of this package's C2D_MESSAGE permission.
 */
package coop.ceb.alertas;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "coop.ceb.alertas.permission.C2D_MESSAGE";
    }
}
