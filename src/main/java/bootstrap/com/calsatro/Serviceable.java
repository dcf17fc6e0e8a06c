package bootstrap.com.calsatro;

/**
 * What Bootstrap calls on an app it started as a service.
 */
public interface Serviceable
{
	public void serviceStop();

	public void serviceHandshake(int handshakeCode);
}
