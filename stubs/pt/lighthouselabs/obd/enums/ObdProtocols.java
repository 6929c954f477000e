/* Stand-in for the old pt.lighthouselabs OBD library: the protocol that the code selects. */
package pt.lighthouselabs.obd.enums;

public enum ObdProtocols {
	AUTO
}
