package app.services.api;

/**
 * An empty interface with no methods, so implementing it adds only the type.
 */
public interface MarkerApi {}
