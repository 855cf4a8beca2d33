/*
 * Declares the nested permission class holding the map receive permission name.
 */
package es.obnotix.stayWeex;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "barcelo.app.permission.MAPS_RECEIVE";
    }
}
