/*
 * Checks DSP.distort mode by mode on byte arrays read as little-endian 16-bit samples, tracing
 * echo at samples ten thousand apart and expecting an unknown mode name to hand back the same
 * array.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DSPTest{

	@Test
	public void backwardReversesSamplesAndSlowRepeatsThem(){
		byte[] input = {1,2,3,4,5,6};
		// Each two-byte sample keeps its byte order while the sample order reverses.
		assertArrayEquals(new byte[]{5,6,3,4,1,2}, DSP.distort(input,"backward"));
		assertArrayEquals(new byte[]{1,2,1,2,3,4,3,4,5,6,5,6}, DSP.distort(input,"slow"));
	}

	@Test
	public void fastKeepsEveryOtherSample(){
		byte[] input = {1,2,3,4,5,6,7,8};
		assertArrayEquals(new byte[]{1,2,5,6}, DSP.distort(input,"fast1"));
		assertArrayEquals(new byte[]{1,2,5,6}, DSP.distort(input,"fast2"));
	}

	@Test
	public void echoSumsTheTapsAndWraps(){
		byte[] input = new byte[2*40000];
		input[0] = 100;                               // sample 0 is never written
		input[2] = (byte) 0xe8; input[3] = 3;         // sample 1 = 1000
		input[20002] = (byte) 0xe8; input[20003] = 3; // sample 10001 = 1000
		input[10] = 0x20; input[11] = 0x4e;           // sample 5 = 20000
		input[20010] = 0x20; input[20011] = 0x4e;     // sample 10005 = 20000, summed past the short range
		byte[] output = DSP.distort(input,"echo");
		assertEquals(0, sample(output,0));
		assertEquals(1000, sample(output,1));
		// 1850 is the sample's own 1000 plus 850 carried from sample 1.
		assertEquals(1850, sample(output,10001));
		// 20000 plus 17000 carried from sample 5 is 37000, which wraps to 37000 - 65536 = -28536.
		assertEquals(-28536, sample(output,10005));
		assertEquals(1572, sample(output,20001));
		assertEquals(1336, sample(output,30001));
	}

	@Test
	public void unknownModeReturnsTheInputItself(){
		byte[] input = {1,2};
		assertSame(input, DSP.distort(input,"Backward"));
	}

	private static int sample(byte[] bytes, int i){
		// 0xe8 and 3 give 232 + 3*256 = 1000; the mask keeps the low byte unsigned.
		return (short) ((bytes[2*i] & 0xff) | (bytes[2*i+1] << 8));
	}
}
