package fidel.client.applet;

/**
 * Source of named startup parameters. MainFrame reads them from command-line arguments.
 */
public interface ParameterizedContainer {

	/**
	 * Give out parameter with given name
	 * 
	 * @param name parameter name
	 * @return parameter value
	 */
	public abstract String getParameter(String name);

}
