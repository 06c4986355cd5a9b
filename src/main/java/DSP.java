/**
 * Applies a named effect to a buffer of raw PCM bytes, treating them as 16-bit samples stored low
 * byte first. distort picks the effect by exact string match. The backward, slow and fast1 modes
 * move two-byte pairs directly. The fast2 and echo modes convert to shorts with byte2short, work
 * on whole samples, then convert back with short2byte. An unrecognised mode returns the input
 * array itself.
 */
public class DSP{
	
	public static byte[] distort(byte[] input, String mode){		
		
		//========================================================
		// backward
		if(mode.equals("backward")){
			byte[] output = new byte[input.length];
		    // Reverses the order of two-byte pairs but keeps the byte order within each pair, so
		    // [a,b,c,d] becomes [c,d,a,b].
		    for(int i=0; i<input.length; i+=2){
		    	output[i]   = input[input.length-i-2];
		    	output[i+1] = input[input.length-i-1];
			}
		    return(output);
		}
		
		//========================================================
		// slow
		if(mode.equals("slow")){
			byte[] output = new byte[2*input.length];
		    // Writes each two-byte pair twice, which doubles the length: [a,b,c,d] becomes
		    // [a,b,a,b,c,d,c,d].
		    for(int i=0; i<input.length; i+=2){
		    	output[2*i]   = input[i];
		    	output[2*i+1] = input[i+1];
		    	output[2*i+2] = input[i];
		    	output[2*i+3] = input[i+1];
			}
		    return(output);
		}
		
		//========================================================
		// fast1 - works on bytes, fast2 works on 16-bit samples
		if(mode.equals("fast1")){
			byte[] output = new byte[input.length/2];
		    // Keeps every other two-byte pair: i=0 copies bytes 0 and 1, and i=2 copies bytes 4
		    // and 5, which halves the length.
		    for(int i=0; i<input.length/2; i+=2){
		    	output[i]   = input[2*i];
		    	output[i+1] = input[2*i+1];
			}
		    return(output);
		}		

		//========================================================
		// fast2
		if(mode.equals("fast2")){
			short[] inputShort = byte2short(input);
			short[] outputShort = new short[inputShort.length/2];
		    for(int i=0; i<outputShort.length; i++){
		    	// Keeps only the even-indexed samples, so the output has half as many samples as
		    	// the input.
		    	outputShort[i] = inputShort[2*i];
			}
		    return( short2byte(outputShort) );
		}
		
		//========================================================
		// echo
		if(mode.equals("echo")){
			// Sums the taps scaled by 0.85^d, which gives 1, 0.85, 0.7225 and 0.614, at delays of
			// 0, 10000, 20000 and 30000 samples. The cast to short wraps values that fall outside
			// its range.
			int maxDelay = 4;           // number of delay steps
			int shift    = 10000;		 // delay step in samples
			double fade  = 0.85;
			short[] inputShort = byte2short(input);
			short[] outputShort = new short[inputShort.length];
			// A tap is added only while its delayed index i - d*shift is positive, so samples near
			// the start receive fewer echoes.
			for(int i=0; i<outputShort.length; i++){
				for(int d=0; d<maxDelay; d++){
					if(i>d*shift){
					   outputShort[i] = (short) (outputShort[i] + Math.pow(fade,d)*inputShort[i - d*shift]);
					}
				}
			}
		    return( short2byte(outputShort) );
		}		
		
		//========================================================
		return(input);
	}
	
	//===========================================================
	// helpers
	
	private static byte[] short2byte(short[] input){
	    if (input == null){
	        return null;
	    }
	    byte[] output = new byte[input.length*2];
	    short thisElement;
	    for(int i=0; i<input.length; i++){
	        thisElement = input[i];
	        // Stores the low byte first and then the high byte, so 0x1234 becomes 0x34, 0x12,
	        // matching the order byte2short reads.
	        output[i*2]   = (byte) (thisElement & 0xff);
	        output[i*2+1] = (byte) ((thisElement >>> 8) & 0xff);
	    }
	    return(output);
	}
	
	private static short[] byte2short(byte[] input){
	    if (input == null){
	        return null;
	    }
	    short[] output = new short[input.length/2];
	    short lowByte;
	    short highByte;
	    for(int i=0; i<input.length; i+=2){
	        // Masking with 0xff stops sign extension, so a byte of 0xFF contributes 255 rather
	        // than -1.
	        lowByte  = (short) (input[i] & 0xff);
	        // Moves the second byte into bits 8 to 15, so the pair 0x34, 0x12 sums to 0x1234.
	        highByte = (short) ((input[i+1] << 8) & 0xff00);
	        output[i/2] = (short) (   (lowByte) + (highByte)   );
	    }
	    return(output);
	}
	
}
