/**
 * Callback that receives each ServiceInfoEvents object passed to it.
 */
interface ServiceInfoListener {
	public abstract void serviceInfoAvailable(ServiceInfoEvents e);
}
