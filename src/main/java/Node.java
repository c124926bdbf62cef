/*
 * Holds one graph vertex: an id, a trimmed name, a class string, three lists of other nodes, a
 * connection flag and a level. Both constructors start with empty lists, Connected false and level
 * 0. The two-argument form sets the class to an empty string.
 */
import java.util.ArrayList;

public class Node {
	public String guid;
	public String nodeName;
	public String nclass;
	// списки моего типа
	public ArrayList<Node> receptors;
	public ArrayList<Node> downNodeList;
	public ArrayList<Node> upNodeList;
	public boolean Connected;
	public int level;
	
	
	//конструктор
	public Node(String guidN, String name, String nodeClass){
		this.guid = guidN;
		// A null name throws NullPointerException here, because it is trimmed.
		this.nodeName = name.trim();
		this.nclass = nodeClass.trim();
		this.Connected = false;
		this.receptors = new ArrayList<Node>();
		this.downNodeList = new ArrayList<Node>();
		this.upNodeList = new ArrayList<Node>();
		this.level = 0;
	}

	//конструктор
		public Node(String guid, String name){
			this.guid = guid;
			this.nodeName = name.trim();
			this.nclass = "";
			this.Connected = false;
			this.receptors = new ArrayList<Node>();
			this.downNodeList = new ArrayList<Node>();
			this.upNodeList = new ArrayList<Node>();
			this.level = 0;
		}


}
