/*
 * Carries a message and two named integer values from a source object to listeners. The
 * constructor fills every field, and the getters return them unchanged.
 */
import java.util.EventObject;

public class ServiceInfoEvents extends EventObject {
	private String message;
	private Integer valProg1;
	private String nameProg1;
	private Integer valProg2;
	private String nameProg2;

	String getMessage() {
		return message;
	}

	Integer getValProg1() {
		return valProg1;
	}

	String getNameProg1() {
		return this.nameProg1;
	}

	String getNameProg2() {
		return this.nameProg2;
	}

	Integer getValProg2() {
		return valProg2;
	}

	ServiceInfoEvents(Object source, String message, String nameP1, Integer valProg1, String nameP2, Integer valProg2) {
		super(source);
		this.message = message;
		this.valProg1 = valProg1;
		this.nameProg1 = nameP1;

		this.valProg2 = valProg2;
		this.nameProg2 = nameP2;
	}

	/**
	 * Shows only the class name, the source and the message, leaving out both named values.
	 */
	public String toString() {
		return getClass().getName() + "[source = " + getSource() + ", message = " + message + "]";
	}
}
