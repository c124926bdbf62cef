public class Edge {

	public String edgeName; // имя ребра
	public String guid; // id ребра
	public String node1; // имя вершины 1 соединения
	public String node2; // имя вершины 2 соединения
	public String group; // имя группы
	
	/**
	 * Trims every string except guid, so a null name, group or node throws NullPointerException; a
	 * blank group falls back to "Default".
	 */
	public Edge(String name, String guid, String node1, String node2, String group){
		this.edgeName = name.trim();
		if(group.trim().isEmpty()){
			this.group  = "Default"; //группа по умолчанию
		} else {
			this.group = group.trim();
		}
		// guid is kept untrimmed and may be null.
		this.guid = guid;
		this.node1 = node1.trim();
		this.node2 = node2.trim();
	}
	
	public Edge(String nameE, String guidE, String node1, String node2){
		this.edgeName = nameE.trim();
		this.group = "Default"; //группа по умолчанию
		this.guid = guidE;
		this.node1 = node1.trim();
		this.node2 = node2.trim();
	}
	
	@Override
	public String toString(){
		return "edgeName - " + this.edgeName + "; group - " + this.group +
				"; node1 - " + this.node1 + ";  ->  node2 - " + this.node2;
	}
	
}
