/*
 * Reads the command-line arguments and checks that the input file exists. It then picks an output
 * name, an encoding and the Find$ mode, and starts a ServiceInfo on its own thread.
 */
import java.io.File;

public class StartService3 {
	public static void main(String[] args) 
	{
		
		if (args.length == 0) 
		{
			System.out.println("Not enough actual parameters:");
			System.out.println("input_file_name "+
					"[mode:Find$ Default=Nofind$]"+
					"[encoding: Windows-1251 or UTF-8 Default=Windows-1251] "+
					"[output_file_name]");
			System.exit(-1);
		} else {
			if(new File(args[0]).exists()){
				
				boolean intersect = false;
				String fNOut = "";
				String curencoding = "Windows-1251";
				int outNumber = 0;
				// Takes the first free name counting from 1. If Service3_out(1).xml and
				// Service3_out(2).xml exist, the loop settles on Service3_out(3).xml.
				fNOut = "Service3_out(" + (++outNumber) + ").xml";
				while (new File(fNOut).exists())
					fNOut = "Service3_out(" + (++outNumber) + ").xml";
				
				///////плохо сделанная hard входных параметров, повесить обработку огошибки!
				if (args.length == 2) {
					// With two arguments, the second is the Find$ flag, an encoding, or else the
					// output file name.
					if(args[1].contentEquals("Find$")){
						intersect = true;
					}else{
						if(args[1].contentEquals("Windows-1251") || args[1].contentEquals("UTF-8")){
							curencoding = args[1];
						}else {
							fNOut = args[1];
						}
						
					}
					
				}
				
				if (args.length == 3) {
					if(args[1].contentEquals("Find$")){
						intersect = true;
						if(args[2].contentEquals("Windows-1251") || args[2].contentEquals("UTF-8")){
							curencoding = args[2];
						}else {
							fNOut = args[2];
						}
						
					}else{
						// Without Find$, three arguments take effect only when the second is an
						// encoding. Any other second argument leaves every default in place.
						if(args[1].contentEquals("Windows-1251") || args[1].contentEquals("UTF-8")){
							curencoding = args[1];
							fNOut = args[2];
						}
					}
				}
				
				// Four arguments must be Find$, an encoding and an output name in that order.
				// Anything else exits with -1.
				if (args.length == 4) {
					if(args[1].contentEquals("Find$")){
						intersect = true;
						if(args[2].contentEquals("Windows-1251") || args[2].contentEquals("UTF-8")){
							curencoding = args[2];
							fNOut = args[3];
						} else {
							System.out.println("Invalid parameter text encoding");
							System.exit(-1);
						}
						
						
					}else{
						System.out.println("Invalid parameter text encoding");
						System.exit(-1);
					}
				}
				
				
				// With five or more arguments no branch above runs, so the defaults are passed on.
				ServiceInfo sf = new ServiceInfo(args[0], fNOut, curencoding, intersect);
				Thread controlService = new Thread(sf);
				controlService.start();
			} else System.out.println( "The input file does not exsist");
			
			
		}

		
	}

	
}
