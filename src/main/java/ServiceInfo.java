/**
 * Wraps a Service3 built from the arguments. run registers itself as that service's listener,
 * starts the service on a new thread and prints each event message it receives.
 */
public class ServiceInfo implements Runnable, ServiceInfoListener {

	public static boolean GuiEnable = false;
	private static int BOR = 10;

	private Service3 sf3;
	public ServiceInfo(String inFN, String outFN, String curEncoding, boolean intersect) {
		sf3 = new Service3(inFN, outFN, curEncoding, intersect);
	}

	void createGUI() {
	}

	private Thread executeService = null;

	public void run() {
		sf3.setListener(this);
		this.executeService = new Thread(sf3);
		executeService.start();
		System.out.println("Start");
	}

	public void serviceInfoAvailable(ServiceInfoEvents e) {
		System.out.println(e.getMessage());
	}
}
