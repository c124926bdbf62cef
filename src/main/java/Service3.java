/*
 * Reads a table of objects, their classes and their features from a CSV or text file or from the
 * first sheet of an XLSX workbook, turns it into a graph of nodes and directed edges, and writes
 * that graph as an XML document. run drives the whole sequence: it picks a reader from the file
 * extension, can then add nodes for features shared by pairs of nodes, and finally writes the
 * output, reporting each stage to the registered listeners. Every reader fills the same shared
 * state: nodeList holds nodes by name, classList holds classes, edgeList keeps edges in creation
 * order and edgeHashMap stops an edge from being added twice. The readers and the writer handle
 * their file and format errors by printing a message and ending the process through System.exit.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements Runnable so the whole read, build and write sequence can be handed to a thread. All
 * the work happens inside run, and listeners receive their messages on that same thread.
 */
public class Service3  implements Runnable {
  /**
   * When true, run sends every input to the ontology readers and class nodes stay in classList
   * only. When false, an XLSX file goes to readXLSX or readXLSXforOntology depending on its first
   * cell, and a CSV or text file goes to ReadInputDataCSV.
   */
  private static boolean ontology=false;
  /**
   * Field separator for CSV lines. The readers switch it to a comma when the first line holds no
   * semicolon. String.split treats it as a regular expression, and both characters match only
   * themselves there.
   */
  public String eldelimiter=";";
  /**
   * Stays true when the CSV header starts with Object. That selects the mode where receptor names
   * are built from the column header plus the cell value. ReadInputDataCSV sets it to false
   * otherwise.
   */
  public boolean obj=true;
  /**
   * Decides whether run calls nodeLevelCount and FindIntersection to add shared-feature nodes
   * before writing.
   */
  private boolean intersect=false;

  /**
   * Charset for reading CSV input and for encoding the XML output. The constructor replaces this
   * default, and run forces UTF-8 for XLSX input.
   */
  private String curEncoding="Windows-1251";
  private String inFN,outFN;
  /**
   * Every node, keyed by its name: objects, receptors, generated conceptors and, unless a reader
   * keeps them in classList alone, classes. Names are the keys, so an object and a receptor with
   * the same text become one node.
   */
  HashMap<String,Node> nodeList=new HashMap<>();
  /**
   * Edges keyed by the node1, node2 and group names joined without a separator. For example,
   * receptor Color_red, object Apple and class Fruit give the key Color_redAppleFruit. A key that
   * is already present means the edge is not added again.
   */
  HashMap<String,Edge> edgeHashMap=new HashMap<>();
  /**
   * Class nodes by name. In the non-ontology readers the same Node objects also sit in nodeList,
   * so both maps see changes made to them.
   */
  HashMap<String,Node> classList=new HashMap<>();
  
  /**
   * Edges in creation order, which is the order in which they are written to the XML. The
   * receptor-to-conceptor edges built in FindIntersection are added here without an edgeHashMap
   * entry.
   */
  ArrayList<Edge> edgeList=new ArrayList();
  /**
   * Random identifier for the whole graph, written as the guid attribute of the root element.
   */
  String graphGuid=UUID.randomUUID().toString();
  /**
   * Counters that name generated nodes ($1, $2, ...) and edges (link_1, link_2, ...). Each is
   * incremented only after its value is used in a name. Nothing here clears these counters or the
   * collections above, so a second run on the same instance adds to the first run's graph.
   */
  int conceptorNumber=1,edgeNumber=1;
  
  /**
   * Receivers of progress messages, filled through setListener and called in the order they were
   * registered.
   */
  private ArrayList<ServiceInfoListener> listeners;
  
  /**
   * Only stores the settings; no file is opened until run.
   */
  public Service3(String inFN, String outFN,String curEncoding, boolean intersect){
      listeners=new ArrayList<ServiceInfoListener>();
      this.inFN=inFN;
      this.outFN=outFN;
      this.curEncoding=curEncoding;
      this.intersect=intersect;
  }
  /**
   * Returns true only when the first stored cell of the first stored row is A1 and its trimmed
   * text is exactly Object. An empty sheet, a blank or missing A1, or any other text gives false,
   * and run then reads the file with readXLSXforOntology instead of readXLSX.
   */
  private boolean definetypeXLSX(String inFN) {
      // try-with-resources closes the workbook and the stream on every return path, including the
      // early false returns.
      try (FileInputStream excelFile = new FileInputStream(new File(inFN));
          XSSFWorkbook wb = new XSSFWorkbook(excelFile)) {
          XSSFSheet sheet = wb.getSheetAt(0);
          String ObjName="";
          int rowCount = sheet.getPhysicalNumberOfRows();
          if (rowCount<=0) return false;
          // The row iterator yields only rows stored in the file, so a sheet whose first stored
          // row is not row 0 fails the row-index check below.
          Iterator<Row> rowIterator = sheet.iterator();
          if (!rowIterator.hasNext()) return false;
          Row xrow = rowIterator.next();
          
          Iterator<Cell> cellIterator = xrow.cellIterator();
          if (!cellIterator.hasNext()) return false;
          Cell xcell = cellIterator.next();
          DataFormatter df = new DataFormatter();
          // cellIterator skips missing cells, so both indexes are checked. A first stored cell at
          // B1, or a first cell in row 2, means the Object header is absent.
          if ((xcell.getColumnIndex() == 0)&&(xcell.getRowIndex() == 0)) {
            ObjName = df.formatCellValue(xcell).trim();
            if (ObjName.isEmpty()) return false;
            if (!ObjName.equals("Object")) return false;
          }
          else return false;                                
      } catch (FileNotFoundException ex) {
          System.out.println("Service3: Input file not found");
          // Ends the whole JVM; the return after it exists only to satisfy the compiler.
          System.exit(-1);
          return false;
      } catch (IOException ex) {
          System.out.println("Error input/output");
          System.exit(-1);
          return false;
      }
      
      return true;
  }
  @Override
  public void run() {
    // Takes the last four characters, so data.xlsx gives xlsx and data.csv gives .csv, and the
    // contains tests below match both. A name shorter than four characters makes substring throw
    // StringIndexOutOfBoundsException.
    String ext=inFN.substring(inFN.length()-4);
    if (ontology){
        if (ext.toLowerCase().contains("xlsx")){
            // Cell text from the workbook arrives already decoded, so forcing UTF-8 here affects
            // only the encoding of the XML written at the end.
            curEncoding="UTF-8";
            serviceInfoEvent("Read XLSX...", null,null,null,null);
            readXLSXforOntology(inFN);
        }else if ((ext.toLowerCase().contains("csv"))||(ext.toLowerCase().contains("txt"))){
          serviceInfoEvent("Read CSV...", null,null,null,null);
          ReadInputDataCSVforOntology(inFN,curEncoding);
        }else {
            serviceInfoEvent("Input file must be xlsx or csv type!", null,null,null,null);
            System.out.println("Service3: Input file must be xlsx or csv type");
            System.exit(-1);
        }
    } else
    if (ext.toLowerCase().contains("xlsx")){
        curEncoding="UTF-8";
        serviceInfoEvent("Read XLSX...", null,null,null,null);
        // A workbook whose A1 reads Object is read by readXLSX, which expects a header row of
        // property names. Otherwise every row is data and readXLSXforOntology runs with ontology
        // false, so classes still become nodes with edges.
        if (definetypeXLSX(inFN)) readXLSX(inFN);
        else readXLSXforOntology(inFN);            
    }else if ((ext.toLowerCase().contains("csv"))||(ext.toLowerCase().contains("txt"))){
          
         serviceInfoEvent("Read CSV...", null,null,null,null);
         // ReadInputDataCSV decides for itself, from the first line, whether that line is a header
         // or data.
         ReadInputDataCSV(inFN,curEncoding); 
        }
        else {
            serviceInfoEvent("Input file must be xlsx or csv type!", null,null,null,null);
            System.out.println("Service3: Input file must be xlsx or csv type");
            System.exit(-1);
        }
    System.out.println("Service3: Input file is read");
  
    // nodeLevelCount must run first, because FindIntersection compares each candidate's level with
    // the intersection size when it looks for an existing node to reuse.
    if (intersect){
        System.out.println("Service3: intersect");
        nodeLevelCount();
        serviceInfoEvent("Network building", null,null,null,null);
        FindIntersection();
       
    }
        serviceInfoEvent("The network is built", null,null,null,null);
        System.out.println("The network is built");
        serviceInfoEvent("Write Output XML...", null,null,null,null);
        // The output is written whether or not intersection ran. It reflects whatever the readers
        // and FindIntersection left in the shared collections.
        WriteOutputDataXML(outFN,curEncoding);
        serviceInfoEvent("The task is done", null,null,null,null);
        System.out.println("Service3: The task is done");
  }
  /**
   * Listeners must be added before run starts; a listener added later misses the messages already
   * sent.
   */
  public void setListener(ServiceInfoListener listener) {
      this.listeners.add(listener);
  }  
  
  /**
   * Builds one event per message and hands it to every listener in turn on the calling thread. All
   * calls in this class pass null in the four name and value progress slots.
   */
  private void serviceInfoEvent(String message, String nameProg1, Integer valProg1, String nameProg2, Integer valProg2) {
      ServiceInfoEvents ev = new ServiceInfoEvents(this, message, nameProg1, valProg1, nameProg2, valProg2);
      for (ServiceInfoListener listener : listeners) {
      listener.serviceInfoAvailable(ev);
      }
  } 
  /**
   * Reads a delimited text file line by line into the shared graph, with column 0 as the object
   * and column 1 as its class. With a header starting Object (obj true), columns 2 onward are
   * named features: a value v under header h becomes receptor node h_v, linked to the object.
   * Without such a header (obj false), every line, including the first, is data, and each value
   * from column 2 on is itself a receptor name.
   */
  private void ReadInputDataCSV(String inFN,String curEncoding) {
          try {
              Reader reader = new InputStreamReader( new FileInputStream(inFN), curEncoding);
              LineNumberReader lnr = new LineNumberReader(reader);
              String line = lnr.readLine(); // read a line of text
              System.out.println(line);
              // An empty file is reported through the UnsupportedOperationException handler below,
              // which prints the message and exits.
              if (line==null) throw new UnsupportedOperationException("Input file is empty!");
              // Semicolon is preferred. Only a first line with no semicolon at all switches to
              // comma; for example, Object,Class,Color selects comma.
              if (!line.contains(";")) eldelimiter=",";
             
              String[] receptors=line.split(eldelimiter); // split the string into fields
              for (int i=0; i< (receptors.length); i++) receptors[i]=receptors[i].trim();
              // Header mode keeps only the feature names. For example, Object;Class;Color;Size
              // leaves receptors = [Color, Size], which are matched to fields[2] and fields[3] of
              // each data line.
              if (receptors[0].equals("Object")) {
                      receptors=Arrays.copyOfRange(receptors,2,receptors.length);
              }
              else {
                // With no header, the file is reopened so the first line is processed as data
                // rather than skipped. The first reader is closed before it is replaced.
                obj=false;
                lnr.close();
                lnr = new LineNumberReader(new InputStreamReader(new FileInputStream(inFN), curEncoding));
              }
              while ((line = lnr.readLine()) != null) { // read a next line of text from the file into the buffered reader
                System.out.println(line);
                String[] fields=line.split(eldelimiter);
                // String.split drops trailing empty strings, so a line like ;;; gives an empty
                // array and is skipped here. An empty line gives one empty field, which the next
                // check catches.
                if (fields.length<1) continue;
                for (int i=0; i< (fields.length); i++) fields[i]=fields[i].trim();
                // A line with no object name has nothing to attach its fields to, so it is
                // skipped.
                if (fields[0].isEmpty()) continue;
                // A line with only an object name gets an empty class field.
                if (fields.length<2) fields=new String[]{fields[0],""};
                if (obj){ 
                    // On first sight, the class becomes a node shared by nodeList and classList.
                    // The three-argument Node constructor is the form this class uses for class
                    // nodes.
                    if ((!fields[1].isEmpty())&&(!nodeList.containsKey(fields[1]))){
                        String guid=UUID.randomUUID().toString().split("-")[4]; 
                        nodeList.put(fields[1], new Node(guid, fields[1], fields[1]));
                        classList.put(fields[1], nodeList.get(fields[1]));
                    }
                    String ObjName=fields[0];
                    Node currentObject;                      
                    if (!nodeList.containsKey(ObjName)) {
                            String guid=UUID.randomUUID().toString().split("-")[4]; 
                            currentObject=new Node(guid,ObjName);
                            nodeList.put(ObjName, currentObject);
                    }
                    else currentObject=nodeList.get(ObjName);                                     
                    if (!fields[1].isEmpty()) {
                       // Object-to-class edge, grouped under the class name. For example, object
                       // Apple with class Fruit gives the key AppleFruitFruit.
                       String edgeKey = fields[0] + fields[1]+fields[1];
                       if (!edgeHashMap.containsKey(edgeKey)) {
                           String guid=UUID.randomUUID().toString().split("-")[4];
                           String name = "link_" + edgeNumber;
                           edgeList.add(new Edge(name, guid, fields[0],fields[1], fields[1]));
                           edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));                                
                           System.out.println("New adge: " + edgeList.get(edgeList.size()-1).toString());                                
                           edgeNumber++;
                                    
                       }
                       // Records the class as a parent of the object. FindIntersection later reads
                       // these parents to pick the group name for new edges.
                       currentObject.upNodeList.add(nodeList.get(fields[1]));
                    }  
                    for (int i=0;i<receptors.length;i++){
                        // Lines shorter than the header simply lack the trailing features. The
                        // offset i+2 maps header index i to the field that follows the object and
                        // class columns.
                        if (i+2<fields.length){
                            if (!fields[i+2].isEmpty()){
                                // Feature names are qualified by their column, so red under Color
                                // and red under Label become the separate receptors Color_red and
                                // Label_red.
                                String ReceptorName=receptors[i]+"_"+fields[i+2];
                                Node receptor;
                                if (!nodeList.containsKey(ReceptorName)) {
                                    String guid=UUID.randomUUID().toString().split("-")[4];
                                    receptor=new Node(guid,ReceptorName);
                                    nodeList.put(ReceptorName, receptor);                                }                                
                                else receptor=nodeList.get(ReceptorName);
                                // Receptor-to-object edge, grouped by the object's class. An empty
                                // class adds nothing to the key; for example, Color_red with Apple
                                // gives Color_redApple.
                                String edgeKey = ReceptorName+ fields[0]+fields[1];
                                if (!edgeHashMap.containsKey(edgeKey)) {
                                   String guid=UUID.randomUUID().toString().split("-")[4];
                                   String linkname = "link_" + edgeNumber;
                                   edgeList.add(new Edge(linkname, guid, ReceptorName, fields[0], fields[1]));
                                   edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                                   System.out.println("New adge: " + edgeList.get(edgeList.size()-1).toString());
                                   edgeNumber++;                                   
                               }
                                // The contains check keeps each receptor once per object even when
                                // a value repeats across lines. The back link in upNodeList lets
                                // FindIntersection find the objects that share a receptor.
                                if (!currentObject.receptors.contains(receptor)) {
                                    currentObject.receptors.add(receptor);
                                    receptor.upNodeList.add(currentObject);
                                }
                            }                                
                        }                         
                    }                                
                }
                else{            
                    String ObjName=fields[0];
                    if (!nodeList.containsKey(ObjName)) {
                        String guid=UUID.randomUUID().toString().split("-")[4]; 
                        nodeList.put(ObjName, new Node(guid,ObjName));
                    }
                    String ClassName=fields[1];
                    if (!ClassName.isEmpty()){
                        if (!nodeList.containsKey(ClassName)) { 
                            String guid=UUID.randomUUID().toString().split("-")[4]; 
                            nodeList.put(ClassName, new Node(guid,ClassName, ClassName));
                            classList.put(ClassName, nodeList.get(ClassName));
                        }
                        // Links the object and its class both ways: the class lists the object
                        // below it and the object lists the class above it, each at most once.
                        Node TempNodeClass = nodeList.get(ClassName);
                     
                        if (!TempNodeClass.downNodeList.contains(nodeList.get(ObjName))){
                            TempNodeClass.downNodeList.add(nodeList.get(ObjName));
                        }
                        if (nodeList.get(fields[0]).upNodeList.indexOf(TempNodeClass) == -1){ 
                            nodeList.get(fields[0]).upNodeList.add(TempNodeClass);                       
                        }
                    // The object-to-class edge is added only when the class field is non-empty,
                    // because it sits inside that block.
                    String edgekey = (ObjName + ClassName )+ ClassName;
                    if (!edgeHashMap.containsKey(edgekey)) {
                        String guid = UUID.randomUUID().toString().split("-")[4];
                        String name = "link_" + edgeNumber;
                        edgeList.add(new Edge(name, guid, ObjName, ClassName, ClassName));
                        edgeHashMap.put(edgekey, edgeList.get(edgeList.size() - 1));
                        System.out.println("New adge: " + edgeList.get(edgeList.size()-1).toString());
                        edgeNumber++;            
                    }
                } 
                // ClassName may be empty here, in which case the receptor edges get an empty
                // group.
                Node currentNode=nodeList.get(ObjName);                
                // i runs up to fields.length, but only values with i+2 below the length do
                // anything, so every field from column 2 on is visited once. For example,
                // Apple;Fruit;red;round links receptors red and round to Apple.
                for (int i=0;i<fields.length;i++){
                    if (i+2<fields.length){
                        if (!fields[i+2].isEmpty()){
                            String ReceptorName=fields[i+2]; 
                            if (!nodeList.containsKey(ReceptorName)) { 
                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                Node receptor=new Node(guid,ReceptorName);
                                nodeList.put(ReceptorName, receptor);
                            }
                            String edgeKey = ReceptorName+ ObjName+ClassName;
                            if (!edgeHashMap.containsKey(edgeKey)) {
                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                String name="link_"+edgeNumber;
                                edgeList.add(new Edge(name,guid,ReceptorName,ObjName,ClassName));
                                edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                                System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());                               
                                edgeNumber++;
                            }

                            if (!currentNode.receptors.contains(nodeList.get(ReceptorName))){
                                currentNode.receptors.add(nodeList.get(ReceptorName));
                                nodeList.get(ReceptorName).upNodeList.add(currentNode);
                            }                                        
                        }                            
                      }
                    }  
                }                                           
            }
            // Close is reached only when reading finishes normally; every error path exits the
            // process instead.
            lnr.close();
                            
        } catch (FileNotFoundException ex) {
             System.out.println("Service3: Input file not found");
             System.exit(-1);            
        } catch (IOException ex) {
            System.out.println("Error input/output");
            System.exit(-1);
        }
        catch (UnsupportedOperationException ex)  {
            System.out.println(ex.toString());
            System.exit(-1);
        }       
  }  
  /**
   * Sets each node's level to its number of receptors. FindIntersection matches this value against
   * an intersection's size when it looks for an existing node with exactly those receptors.
   */
  private void nodeLevelCount(){
      System.out.println("nodeLevelCount");
  	for (Map.Entry<String, Node> entry1 : nodeList.entrySet()) {
             entry1.getValue().level=entry1.getValue().receptors.size(); 
        } 
  }
  
  /**
   * For each pair of nodes that both have receptors and share at least two of them, finds or
   * creates a node standing for exactly the shared receptors, then links it to both nodes of the
   * pair. A new node is named $n and gets an edge from each shared receptor and an edge to each
   * node of the pair. New nodes wait in newNodes and are put into nodeList only after both loops,
   * because adding to a HashMap while iterating its entrySet throws
   * ConcurrentModificationException.
   */
  private void FindIntersection(){
    			            
        // Nodes created in this pass. The pair loops never see them, but their receptors'
        // upNodeList does, so later pairs can reuse them.
        ArrayList<Node> newNodes=new ArrayList();  
        
        // Shared receptors of the current pair. The list is reused across pairs and cleared after
        // each pair that reaches the comparison.
        ArrayList<Node> receptorIntersection=new ArrayList();
                               
        for (Map.Entry<String, Node> entry1 : nodeList.entrySet()) {
            if (entry1.getValue().receptors.size()==0) continue;
            for (Map.Entry<String, Node> entry2 : nodeList.entrySet()) {
                // Visits each unordered pair once: only pairs whose first key sorts after the
                // second go on. So the pair (B, A) is processed, while (A, B) and a node paired
                // with itself are skipped.
                if (entry1.getKey().compareTo(entry2.getKey())<1) continue;
                if (entry2.getValue().receptors.size()==0) continue;
                int i;
                	// The intersection has at most min(size1, size2) elements. A minimum of one
                	// cannot give the two shared receptors that are needed, so such pairs are
                	// skipped.
                	int	maxCount=Math.min(entry1.getValue().receptors.size(),entry2.getValue().receptors.size());
		        if (maxCount>1){ 
                // Walks the shorter list and probes the other one with indexOf. For example, sizes
                // 2 and 3 give maxCount 2, so the two receptors of the shorter node are tested.
                // Equal sizes take this branch.
                if (maxCount==entry1.getValue().receptors.size()){
                    for (i=0;i<maxCount;i++) {
                          Node tempreceptor=entry1.getValue().receptors.get(i);
                          if ((entry2.getValue().receptors.indexOf(tempreceptor))>-1) receptorIntersection.add(tempreceptor);
                    }
                } else {
                        for (i=0;i<maxCount;i++) {
                          Node tempreceptor=entry2.getValue().receptors.get(i);
                          if ((entry1.getValue().receptors.indexOf(tempreceptor))>-1) receptorIntersection.add(tempreceptor);
                        } 
                }
			// A single shared receptor is not enough to form a node; only two or more go on.
			if (receptorIntersection.size()>1){		   

                             // look for an existing node whose receptors are exactly the intersection
                             Node tempObjectIntersection = null;                             
                             // Looks among the nodes above each shared receptor for one whose
                             // level equals the intersection size and whose receptors all belong
                             // to the intersection, that is, a node with exactly these receptors.
                             // The first match stops both loops; with no match,
                             // tempObjectIntersection ends as null. The pair's own nodes qualify
                             // too: if A has receptors {x,y} and B has {x,y,z}, A itself is found.
                             for (i = 0; i < receptorIntersection.size(); i++) {
                                Node tempReceptor = receptorIntersection.get(i);
                                for (int j = 0; j < tempReceptor.upNodeList.size(); j++) {
                                   tempObjectIntersection = tempReceptor.upNodeList.get(j);
                                    if (tempObjectIntersection.level != receptorIntersection.size()) {
                                       tempObjectIntersection = null;
                                       continue;
                                    }
                                    for (int jj = 0; jj < tempObjectIntersection.receptors.size(); jj++) {
                                        Node tempReceptor2 = tempObjectIntersection.receptors.get(jj);
                                        if (!receptorIntersection.contains(tempReceptor2)) {
                                           tempObjectIntersection = null;
                                           break;
                                        }
                                    }   
                                    if (tempObjectIntersection == null) continue;
                                    else break;
                                }
                                if (tempObjectIntersection != null) break;
                             }

                            // Group name for the new edges: the name of the first parent of entry1
                            // that is also a parent of entry2, or empty when they share none. For
                            // example, two objects that are both of class Fruit give Fruit. The
                            // non-short-circuit & only means both isEmpty calls are evaluated.
                            String NodeClass = "";
                            if (!(entry1.getValue().upNodeList.isEmpty()&entry2.getValue().upNodeList.isEmpty())) 
				{for (Node Tempnode : entry1.getValue().upNodeList) {
                                 if (entry2.getValue().upNodeList.indexOf(Tempnode) > -1) {
                                    NodeClass = Tempnode.nodeName;
                                    break;
                                 }
                                }
                            }
                              
                              
                              //create  conceptor
                            String conceptorName = "";
                            // No node with exactly these receptors exists, so a new conceptor $n
                            // is created and linked below each shared receptor.
                            if (tempObjectIntersection == null) {
                                conceptorName = "$" + conceptorNumber;
                                //create conceptor
                    String guid = UUID.randomUUID().toString().split("-")[4];
                    tempObjectIntersection = new Node(guid, conceptorName);
                    newNodes.add(tempObjectIntersection);
                    conceptorNumber++;
                                //create links for the new conceptor
                    for (i = 0; i < receptorIntersection.size(); i++) {
                        tempObjectIntersection.receptors.add(receptorIntersection.get(i));
                        // The back link makes the new node visible to the search above for later
                        // pairs with the same intersection, so one shared set yields one node
                        // rather than one per pair.
                        receptorIntersection.get(i).upNodeList.add(tempObjectIntersection);
                        //create links for the new conceptor  receptor -> conceptor
                        guid = UUID.randomUUID().toString().split("-")[4];
                        String name = "link_" + edgeNumber;
                        // These receptor-to-conceptor edges are appended to edgeList only, with
                        // the class found above as their group.
                        edgeList.add(new Edge(name, guid, receptorIntersection.get(i).nodeName, conceptorName, NodeClass));
                        edgeNumber++;
                       }
                       // level is set so that later searches in this pass can match this node
                       // against an intersection of the same size.
                       tempObjectIntersection.level = tempObjectIntersection.receptors.size(); 
                             
                } else {
                
           				   // An existing node is reused; it only gets the links to the pair below.
           				   conceptorName = tempObjectIntersection.nodeName;
                   	System.out.println(conceptorName);
                                        }
                                    // The name is computed before the check, but edgeNumber
                                    // advances only when the edge is added, so a skipped edge
                                    // leaves its number for the next one.
                                    String guid=UUID.randomUUID().toString().split("-")[4]; 
                                    String name="link_"+edgeNumber;
                               //link  conceptor -> object1, once per key as in the readers, and not from an object to itself
                                    String edgeKey=conceptorName+entry1.getKey()+NodeClass;
                                    if ((!conceptorName.equals(entry1.getKey()))&&(!edgeHashMap.containsKey(edgeKey))) {
                                    edgeList.add(new Edge(name,guid,conceptorName,entry1.getKey(),NodeClass));
                                    edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                                    edgeNumber++;
                                    }
                                    //link conceptor-> object2
                                    guid=UUID.randomUUID().toString().split("-")[4]; 
                                    name="link_"+edgeNumber;
                                    edgeKey=conceptorName+entry2.getKey()+NodeClass;
                                    if ((!conceptorName.equals(entry2.getKey()))&&(!edgeHashMap.containsKey(edgeKey))) {
                                    edgeList.add(new Edge(name,guid,conceptorName,entry2.getKey(),NodeClass));                        			   				                                    
                                    edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
			            edgeNumber++;
                                    }
                            }
                        // Cleared for every pair with maxCount above one, whether or not that pair
                        // produced a node.
                        receptorIntersection.clear();
                        }                                
                }
	    }
         
// Conceptors join nodeList only now, after the iteration, so they are written out but are not
// paired with other nodes in this pass.
for (int i=0;i<newNodes.size();i++) nodeList.put(newNodes.get(i).nodeName, newNodes.get(i));
  }
  /**
   * The first line picks the delimiter, then the file is read again from its first line. Class
   * nodes go into classList alone, so they are not written out as Node elements.
   */
  private void ReadInputDataCSVforOntology(String inFN,String curEncoding) {
          try {
              Reader reader = new InputStreamReader( new FileInputStream(inFN), curEncoding);
              LineNumberReader br = new LineNumberReader(reader);
              String line = br.readLine(); // read a line of text
              System.out.println(line);                    
              // Same rule as in ReadInputDataCSV: a first line without a semicolon means comma.
              if (!line.contains(";")) eldelimiter=",";
                    br.close();
                    br = new LineNumberReader(new InputStreamReader(new FileInputStream(inFN), curEncoding));
                    // Declared outside the loop, so a line with an empty class field keeps the
                    // class from the most recent line that had one. It stays null until the first
                    // class appears.
                    Node TempNodeClass=null;
                    while ((line = br.readLine()) != null) { // read a next line of text from the file into the buffered reader
                        System.out.println(line);
                        String[] fields=line.split(eldelimiter);
                        if (fields.length<1) continue;
                        for (int i=0; i< (fields.length); i++) fields[i]=fields[i].trim();
                        String ObjName=fields[0];
                        if (ObjName.isEmpty()) continue;
                        // A line with only an object name is padded with an empty class, so
                        // fields[1] can always be read.
                        if (fields.length<2) fields=new String[]{fields[0],""};
                        if (!nodeList.containsKey(ObjName)) {
                            String guid=UUID.randomUUID().toString().split("-")[4];
                            nodeList.put(ObjName, new Node(guid,ObjName));
                        }
                        String ClassName=fields[1];
                        if (!ClassName.isEmpty()){
                            // Classes get no object-to-class edge here; the object still receives
                            // the class as a parent below.
                            if (!classList.containsKey(ClassName)) { 
                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                classList.put(ClassName, new Node(guid,ClassName, ClassName));
                        }
                        TempNodeClass=classList.get(ClassName);
                }
                Node currentNode=nodeList.get(ObjName);
                if ((TempNodeClass!=null))
                if (nodeList.get(fields[0]).upNodeList.indexOf(TempNodeClass)==-1){
                    nodeList.get(fields[0]).upNodeList.add(TempNodeClass);                        
                }
                // As in headerless CSV mode, each value from column 2 on is a receptor name, and
                // its edge is grouped by this line's class field, which may be empty.
                for (int i=0;i< (fields.length);i++){
                    if (i+2<fields.length){
                        if (!fields[i+2].isEmpty()){
                            String ReceptorName=fields[i+2]; 
                            if (!nodeList.containsKey(ReceptorName)) { 
                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                Node receptor=new Node(guid,ReceptorName);
                                nodeList.put(ReceptorName, receptor);
                        }
                        String edgeKey = ReceptorName+ ObjName+ClassName;
                        if (!edgeHashMap.containsKey(edgeKey)) {
                            String guid=UUID.randomUUID().toString().split("-")[4]; 
                            String name="link_"+edgeNumber;
                            edgeList.add(new Edge(name,guid,ReceptorName,ObjName,ClassName));
                            edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                            System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());                            
                            edgeNumber++;
                        }
                        // Each receptor is kept once per object, and the object is registered
                        // above the receptor for FindIntersection.
                        if (!currentNode.receptors.contains(nodeList.get(ReceptorName))){
                            currentNode.receptors.add(nodeList.get(ReceptorName));
                            nodeList.get(ReceptorName).upNodeList.add(currentNode);
                        }
                    }
                }
            }                
        } 
                    br.close();
            }
            catch (FileNotFoundException ex) {
            System.out.println("Service3: Input file not found");
            System.exit(-1);            
            } catch (IOException ex) {
            System.out.println("Error input/output");
            System.exit(-1);
        }
  }
  /**
   * Reads the first sheet with no header row. In each row, column A is the object, column B its
   * class and any later non-blank cell a receptor named by its text. When ontology is false,
   * classes also become nodes, linked to their objects by edges and downNodeList entries; when it
   * is true, they stay in classList only.
   */
  private void readXLSXforOntology(String inFN){
    try {
          FileInputStream excelFile = new FileInputStream(new File(inFN));
          XSSFWorkbook wb = new XSSFWorkbook(excelFile);
          XSSFSheet sheet = wb.getSheetAt(0);
          int rowCount = sheet.getPhysicalNumberOfRows();
          // Guards the do-while below, which calls next before it checks hasNext. An empty sheet
          // is reported and the process exits.
          if (rowCount==0) throw new UnsupportedOperationException("Input file is empty!");
          
          int i=0,j=0;
          Iterator<Row> rowIterator = sheet.iterator();
          // Ends when the row iterator runs out. The counter check at the bottom also stops it
          // after rowCount plus one rows.
          do {
              Row row = rowIterator.next();              
              Iterator<Cell> cellIterator = row.cellIterator();
              j=0;
              String ObjName="";
              String ClassName="";
              // The class is local to the row: unlike the CSV ontology reader, a row with an empty
              // class cell has no class.
              Node TempNodeClass=null;
              String ReceptorName="";
                    while (cellIterator.hasNext()) {                
                      Cell cell = cellIterator.next();
                      // DataFormatter returns a cell's text as the sheet displays it, so numbers
                      // and dates become strings.
                      DataFormatter df = new DataFormatter();
                      // j records that the object name was taken. cellIterator skips blank cells,
                      // so a row whose first stored cell is not in column A never sets j and is
                      // dropped by the check below.
                      if ((cell.getColumnIndex() == 0)&&(j==0)){                      	     
                          ObjName = df.formatCellValue(cell).trim();
                          j++;
                          // An A cell holding only spaces ends the row.
                          if (ObjName.isEmpty()) break;
                          if (!nodeList.containsKey(ObjName)) {
                              String guid=UUID.randomUUID().toString().split("-")[4];
                              nodeList.put(ObjName, new Node(guid,ObjName));
                          }
                       }
                       if (j==0) break;
                       Node currentNode=nodeList.get(ObjName);
                       // The A cell also falls through to these checks but matches neither column
                       // condition.
                       if (cell.getColumnIndex() == 1){
                           ClassName = df.formatCellValue(cell).trim();
                           if (!ClassName.isEmpty()){
                               if (!classList.containsKey(ClassName)) { 
                                   String guid=UUID.randomUUID().toString().split("-")[4];
                                   // In ontology mode the class stays out of nodeList and so is
                                   // not written as a Node. Otherwise an existing node with the
                                   // same name is reused as the class.
                                   if ((ontology)) classList.put(ClassName, new Node(guid,ClassName, ClassName));
                                   else{   if (!nodeList.containsKey(ClassName)) nodeList.put(ClassName, new Node(guid,ClassName, ClassName));
                                           classList.put(ClassName, nodeList.get(ClassName));
                                   }
                               }                            
                               TempNodeClass=classList.get(ClassName);
                           }
                           if ((TempNodeClass!=null)){
                               if (currentNode.upNodeList.indexOf(TempNodeClass)==-1){
                                  currentNode.upNodeList.add(TempNodeClass);
                               }
                               // Only when classes are nodes is the object listed under its class
                               // and an object-to-class edge added, keyed the same way as in the
                               // CSV readers.
                               if (!ontology){
                                   if ((!TempNodeClass.downNodeList.contains(currentNode)))
                                       TempNodeClass.downNodeList.add(currentNode);
                                   String edgekey = ObjName + ClassName+ClassName;
                                   if (!edgeHashMap.containsKey(edgekey)) {
                                       String guid = UUID.randomUUID().toString().split("-")[4];
                                       String name = "link_"+edgeNumber;
                                       edgeList.add(new Edge(name, guid, ObjName, ClassName,ClassName));
                                       edgeHashMap.put(edgekey, edgeList.get(edgeList.size()-1));
                                       System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());
                                       edgeNumber++;
                                   }
                               }   
                           }
                        }
                        // Receptor names are the raw cell text. Their edges are grouped by the
                        // class read from column B of this row, and a blank B leaves the group
                        // empty.
                        if (cell.getColumnIndex()>1){
                              ReceptorName=df.formatCellValue(cell).trim();
                              if (!ReceptorName.isEmpty()){ 
                                  if (!nodeList.containsKey(ReceptorName)) { 
                                      String guid=UUID.randomUUID().toString().split("-")[4]; 
                                      Node receptor=new Node(guid,ReceptorName);
                                      nodeList.put(ReceptorName, receptor);
                                  }
                                  String edgeKey = ReceptorName+ ObjName+ClassName;
                                  if (!edgeHashMap.containsKey(edgeKey)) {
                                      String guid=UUID.randomUUID().toString().split("-")[4]; 
                                      String name="link_"+edgeNumber;
                                      edgeList.add(new Edge(name,guid,ReceptorName,ObjName,ClassName));
                                      edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                                      System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());
                                      edgeNumber++;
                                  }
                                  if (!currentNode.receptors.contains(nodeList.get(ReceptorName))){ 
                                      currentNode.receptors.add(nodeList.get(ReceptorName));   
                                      nodeList.get(ReceptorName).upNodeList.add(currentNode);
                                  }
                              }
                         }
                    }  
                if (++i>rowCount) break;
             } while (rowIterator.hasNext());        
            wb.close();
        }
      catch (FileNotFoundException ex) {
          System.out.println("Service3: Input file not found");
          System.exit(-1);            
      } catch (IOException e) {
          System.out.println("Error input/output");
          System.exit(-1);
      }         
      catch (UnsupportedOperationException ex)  {
            System.out.println(ex.toString());
            System.exit(-1);
        }    
  }
  /**
   * Reads the first sheet, whose header row is Object, Class and then property names. Each later
   * row gives an object in A, its class in B and property values from C on, each value becoming
   * the receptor property_value. Classes become nodes in both nodeList and classList, with
   * downNodeList entries and object-to-class edges. A header that breaks this pattern is reported
   * and the process exits.
   */
  private void readXLSX(String inFN){
    try {
          FileInputStream excelFile = new FileInputStream(new File(inFN));
          XSSFWorkbook wb = new XSSFWorkbook(excelFile);
          XSSFSheet sheet = wb.getSheetAt(0);
          int rowCount = sheet.getPhysicalNumberOfRows();
          if (rowCount==0) throw new UnsupportedOperationException("Input file is empty!");
          int i=0;
          int j=0;
          // Header names from column C on: index k holds the name for column k+2.
          ArrayList<String> propertyNames=new ArrayList<>();          
          Iterator<Row> rowIterator = sheet.iterator();
          do {
              Row row = rowIterator.next(); 
              Iterator<Cell> cellIterator = row.cellIterator();
              j=0;
              String ObjName="";
              String ClassName="";
              Node TempNodeClass=null;
              String ReceptorName="";
              if (i==0){	
                  while (cellIterator.hasNext()) {                
                     Cell cell = cellIterator.next();
                     DataFormatter df = new DataFormatter();
                     // The header checks are strict: A1 must be Object and B1 must be Class. For
                     // example, a sheet starting Name, Class is rejected.
                     if ((cell.getColumnIndex() == 0)&&(j==0)) {
                          ObjName = df.formatCellValue(cell).trim();
                          if ((ObjName.isEmpty())||(!ObjName.equals("Object"))) throw new UnsupportedOperationException("Input file has error in the first row!");
                          else j++;                                                                        
                     }
                     if ((cell.getColumnIndex() == 1)&&(j==1)) {
                          ObjName = df.formatCellValue(cell).trim();
                          if ((ObjName.isEmpty())||(!ObjName.equals("Class"))) throw new UnsupportedOperationException("Input file has error in the first row!");
                          else j++;                                                                        
                     }
                     if ((cell.getColumnIndex() > 1)&&(j>1)){                           
                          ObjName = df.formatCellValue(cell).trim();
                          // The cell index must equal j, so property headers must be contiguous
                          // from column C. With C1 and E1 filled but D1 blank, E1 arrives at index
                          // 4 while j is 3, and the header is rejected.
                          if ((!ObjName.isEmpty())&&(cell.getColumnIndex()==j)) {
                              propertyNames.add(ObjName);
                              j++;
                          }
                          else throw new UnsupportedOperationException("Input file has error in the first row!");                             
                    }          
                  }                                    
              }
              if (i>0){ 
                    while (cellIterator.hasNext()) {                
                        Cell cell = cellIterator.next();
                        DataFormatter df = new DataFormatter();
                        if (cell.getColumnIndex() == 0){                      	     
                            ObjName = df.formatCellValue(cell).trim();
                            // A blank object name ends the row.
                            if (ObjName.isEmpty()) break;
                            if (!nodeList.containsKey(ObjName)) {
                                String guid=UUID.randomUUID().toString().split("-")[4];
                                nodeList.put(ObjName, new Node(guid,ObjName));
                            }                           
                        }
                        Node currentNode=nodeList.get(ObjName);
                        // A row whose first stored cell is not in column A has no object yet, so
                        // looking up the empty name finds nothing and the row is dropped.
                        if (currentNode==null) break;
                        if (cell.getColumnIndex() == 1){
                            ClassName = df.formatCellValue(cell).trim();
                            if (!ClassName.isEmpty()){
                                if (!classList.containsKey(ClassName)) {
                                   String guid=UUID.randomUUID().toString().split("-")[4];
                                   if (!nodeList.containsKey(ClassName)) nodeList.put(ClassName, new Node(guid,ClassName, ClassName));
                                   classList.put(ClassName, nodeList.get(ClassName));
                                }                                
                                // The class is local to the row, so a row with a blank class cell
                                // gets no class edge.
                                TempNodeClass=classList.get(ClassName);
                            }
                            if ((TempNodeClass!=null)){
                               if (currentNode.upNodeList.indexOf(TempNodeClass)==-1){
                                   currentNode.upNodeList.add(TempNodeClass);
                               }
                               if ((!TempNodeClass.downNodeList.contains(currentNode)))
                                   TempNodeClass.downNodeList.add(currentNode);
                               String edgekey = ObjName + ClassName+ClassName;
                               if (!edgeHashMap.containsKey(edgekey)) {
                                  String guid = UUID.randomUUID().toString().split("-")[4];
                                  String name = "link_"+edgeNumber;
                                  edgeList.add(new Edge(name, guid, ObjName, ClassName,ClassName));
                                  edgeHashMap.put(edgekey, edgeList.get(edgeList.size()-1));
                                  System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());
                                  edgeNumber++;
                               }
                            }
                        }
                        // Only non-blank cells from C on are used. Cells beyond the header's last
                        // property have no name and are skipped; for example, with two properties
                        // a value in column E is ignored.
                        if ((cell.getColumnIndex() > 1)&&(!df.formatCellValue(cell).trim().isEmpty())){ 
                            if (cell.getColumnIndex()-2<propertyNames.size()){
                                         // For example, header Color in C1 and value red in C5
                                         // give the receptor Color_red.
                                         ReceptorName=propertyNames.get(cell.getColumnIndex()-2)+"_"+df.formatCellValue(cell).trim();
                                         if (!ReceptorName.isEmpty()){ 
                                             Node receptor;
                                             if (!nodeList.containsKey(ReceptorName)) { 
                                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                                receptor=new Node(guid,ReceptorName);
                                                nodeList.put(ReceptorName, receptor);
                                             } else receptor=nodeList.get(ReceptorName); 
                                             // Same key scheme as the other readers, so a
                                             // receptor, object and class triple seen again is not
                                             // added twice.
                                             String edgeKey = ReceptorName+ ObjName+ClassName;
                                             if (!edgeHashMap.containsKey(edgeKey)) {
                                                String guid=UUID.randomUUID().toString().split("-")[4]; 
                                                String name="link_"+edgeNumber;
                                                edgeList.add(new Edge(name,guid,ReceptorName,ObjName,ClassName));
                                                edgeHashMap.put(edgeKey, edgeList.get(edgeList.size()-1));
                                                System.out.println("New adge: "+edgeList.get(edgeList.size()-1).toString());
                                                edgeNumber++;
                                                }
                                             // Each receptor is kept once per object, with the
                                             // back link that FindIntersection follows.
                                             if ((!currentNode.receptors.contains(receptor))) { 
                                                 currentNode.receptors.add(receptor);   
                                                  receptor.upNodeList.add(currentNode);
                                              }
                                           }
                            }
                                    else continue;
                         }
                    }
              }
              // Same stop rule as readXLSXforOntology: the iterator normally ends the loop, and
              // the counter ends it after rowCount plus one rows.
              if (++i>rowCount) break;
              } while (rowIterator.hasNext());  
             wb.close();
        }
      catch (FileNotFoundException ex) {
          System.out.println("Service3: Input file not found");
          System.exit(-1);            
      } catch (IOException e) {
          System.out.println("Error input/output");
          System.exit(-1);
      }         
      catch (UnsupportedOperationException ex)  {
            System.out.println(ex.toString());
            System.exit(-1);
        }    
  }
   /**
    * Builds the whole XML document in memory with DOM, then writes it to outFN in one transform.
    * The root graph element carries fixed layout attributes and this run's graphGuid. Below it
    * come datagroups (left empty), Nodes, Linkgroups, Edges and Confor, in that order; Confor
    * holds the node-to-receptor list and the edges that start at generated $ nodes.
    */
   private void WriteOutputDataXML(String outFN,String curEncoding) {                    
    try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("graph");		         
            doc.appendChild(rootElement);
            //Attributes
            Attr attr = doc.createAttribute("nodesize");
            attr.setValue("10");
            rootElement.setAttributeNode(attr);

            Attr attr2 = doc.createAttribute("vspacing");
            attr2.setValue("5");
            rootElement.setAttributeNode(attr2);

            Attr attr4 = doc.createAttribute("hspacing");
            attr4.setValue("20");
            rootElement.setAttributeNode(attr4);

            Attr attr6 = doc.createAttribute("padding");
            attr6.setValue("4");
            rootElement.setAttributeNode(attr6);

            Attr attr8 = doc.createAttribute("showarrows");
            attr8.setValue("true");
            rootElement.setAttributeNode(attr8);

            Attr attr10 = doc.createAttribute("guid");
            attr10.setValue(graphGuid);
            rootElement.setAttributeNode(attr10);

            Attr attr12 = doc.createAttribute("searchurl");
            attr12.setValue("");
            rootElement.setAttributeNode(attr12);

            Element datagroups = doc.createElement("datagroups");
            rootElement.appendChild(datagroups);
            Element nodes = doc.createElement("Nodes");
            rootElement.appendChild(nodes);
            Element linkgroups = doc.createElement("Linkgroups");
            rootElement.appendChild(linkgroups);
            //Default link group
            Element group = doc.createElement("Group");                                    
            Attr attr14 = doc.createAttribute("name");
            attr14.setValue("Default");
            group.setAttributeNode(attr14);
            Attr attr16 = doc.createAttribute("color");
            attr16.setValue("10066329");
            group.setAttributeNode(attr16);
            linkgroups.appendChild(group);
            int colorint=20;            
            // In ontology mode there is one group per class, because those classes are not in
            // nodeList and so are never met in the node loop below.
            if (ontology){
                for (Map.Entry<String, Node> item : classList.entrySet()) {
                  Element group1 = doc.createElement("Group");
                  Attr attr18 = doc.createAttribute("name");
                  attr18.setValue(item.getKey());
                  group1.setAttributeNode(attr18);
                  Attr attr110 = doc.createAttribute("color");
                  attr110.setValue(String.valueOf(colorint));
                  group1.setAttributeNode(attr110);
                  linkgroups.appendChild(group1);
                  colorint += 20;
                }
            }
            Element edges = doc.createElement("Edges");
            rootElement.appendChild(edges);
            Element elementConfor = doc.createElement("Confor");
            rootElement.appendChild(elementConfor);
            Element receptorlist = doc.createElement("Receptorlist");
            elementConfor.appendChild(receptorlist);
            // Follows HashMap iteration order, not input order, for the Node, Group and Conceptor
            // elements.
            for (Map.Entry<String, Node> entry : nodeList.entrySet()) {
                Node node = entry.getValue();
                Element nodeElement = doc.createElement("Node");                        
                Attr attr18=doc.createAttribute("shape");
                // Nodes without receptors are squares and the rest are circles, except that any
                // node with a non-empty nclass is a circle. For example, a receptor leaf is a
                // square and an object with features is a circle.
                if (node.receptors.size()==0) attr18.setValue("square");
                else                    
                    attr18.setValue("circle");
                if (!node.nclass.isEmpty()) 
                    attr18.setValue("circle");
                nodeElement.setAttributeNode(attr18);
                
                Attr attr20=doc.createAttribute("color"); 
                attr20.setValue("80");
                nodeElement.setAttributeNode(attr20);

                Attr attr22=doc.createAttribute("xPos");
                attr22.setValue("");
                nodeElement.setAttributeNode(attr22);

                Attr attr24=doc.createAttribute("yPos");
                attr24.setValue("");
                nodeElement.setAttributeNode(attr24);

                Attr attr26=doc.createAttribute("font");
                attr26.setValue("Verdana");
                nodeElement.setAttributeNode(attr26);

                Attr attr28=doc.createAttribute("fontsize");
                attr28.setValue("10");
                nodeElement.setAttributeNode(attr28);

                Attr attr30=doc.createAttribute("guid");
                attr30.setValue(node.guid);
                nodeElement.setAttributeNode(attr30);

                Attr attr32=doc.createAttribute("nodeName");
                attr32.setValue(node.nodeName);
                nodeElement.setAttributeNode(attr32);

                Attr attr34=doc.createAttribute("nclass");
                attr34.setValue(node.nclass);
                nodeElement.setAttributeNode(attr34);
                nodes.appendChild(nodeElement);
                // Outside ontology mode, each node whose nclass is non-empty adds a Group named
                // after it, with the next colour.
                if (!ontology){
                    if (!node.nclass.isEmpty()){
                        //Creating group for the node's nclass field
                        Element group1 = doc.createElement("Group");
                        Attr attr36 = doc.createAttribute("name");
                        attr36.setValue(node.nclass);
                        group1.setAttributeNode(attr36);
                        Attr attr38 = doc.createAttribute("color");
                        attr38.setValue(String.valueOf(colorint));
                        group1.setAttributeNode(attr38);
                        linkgroups.appendChild(group1);
                        colorint += 20;
                    }
                }
                // Each receptor link of the node becomes a Conceptor element naming the node and
                // the receptor, for example node1=Apple and node2=Color_red.
                for (int j=0; j< node.receptors.size();j++){
                   Node receptor=node.receptors.get(j);
                   Element conceptor = doc.createElement("Conceptor");
                   Attr attr36=doc.createAttribute("node1");
                   attr36.setValue(node.nodeName);
                   conceptor.setAttributeNode(attr36);
                   Attr attr38=doc.createAttribute("node2");
                   attr38.setValue(receptor.nodeName);
                   conceptor.setAttributeNode(attr38);
                   receptorlist.appendChild(conceptor);
                }                        
            }
            Element elemEdges1New = doc.createElement("EdgesForNewConceptors");
            elementConfor.appendChild(elemEdges1New);
            String edgeName="Edge";            
            // Edges whose node1 starts with $ come from generated nodes and go under
            // EdgesForNewConceptors as Edge1; all others go under Edges as Edge, in edgeList order
            // in each. Receptor-to-conceptor edges start at the receptor, so they land under
            // Edges.
            for (int i=0; i<edgeList.size();i++){                
                Edge edge=edgeList.get(i);
                if (edge.node1.startsWith("$")) edgeName="Edge1";
                else edgeName="Edge";
                Element edgeElement = doc.createElement(edgeName);
                Attr attr18=doc.createAttribute("edgeName");
                attr18.setValue(edge.edgeName);
                edgeElement.setAttributeNode(attr18);

                Attr attr20=doc.createAttribute("guid");
                attr20.setValue(edge.guid);
                edgeElement.setAttributeNode(attr20);

                Attr attr22=doc.createAttribute("node1");
                attr22.setValue(edge.node1);
                edgeElement.setAttributeNode(attr22);

                Attr attr24=doc.createAttribute("node2");
                attr24.setValue(edge.node2);
                edgeElement.setAttributeNode(attr24);

                Attr attr26=doc.createAttribute("group");
                attr26.setValue(edge.group);
                edgeElement.setAttributeNode(attr26);

                Attr attr28=doc.createAttribute("istwoway");
                attr28.setValue("false");
                edgeElement.setAttributeNode(attr28);
                if (edge.node1.startsWith("$")) elemEdges1New.appendChild(edgeElement);
                else edges.appendChild(edgeElement);
            }         
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The output is indented by two spaces per level. The ENCODING property both names the
            // charset in the XML declaration and encodes the file with it.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, curEncoding);
            transformer.setOutputProperty(OutputKeys.STANDALONE, "2");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            DOMSource source = new DOMSource(doc);
            // The file at outFN is created or overwritten.
            StreamResult result = new StreamResult(new File(outFN));
            transformer.transform(source, result);        
        } catch (ParserConfigurationException e) {
            System.out.println("TransformerConfigurationException");
            System.exit(-1);
        } catch (TransformerException e) {
            System.out.println("Помилка побудови XML-файлу");
            System.exit(-1);
        }    
  }  
        
}
