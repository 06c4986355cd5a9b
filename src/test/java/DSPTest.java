import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DSPTest{

	@Test
	public void backwardReversesSamplesAndSlowRepeatsThem(){
		byte[] input = {1,2,3,4,5,6};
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
	public void echoAddsTheLastTapThatFitsAndWraps(){
		byte[] input = new byte[2*40000];
		input[0] = 100;                       // sample 0 is never written
		input[2] = (byte) 0xe8; input[3] = 3; // sample 1 = 1000
		input[10] = 0x20; input[11] = 0x4e;   // sample 5 = 20000, doubled past the short range
		byte[] output = DSP.distort(input,"echo");
		assertEquals(0, sample(output,0));
		assertEquals(2000, sample(output,1));
		assertEquals(-25536, sample(output,5));
		assertEquals(850, sample(output,10001));
		assertEquals(722, sample(output,20001));
		assertEquals(614, sample(output,30001));
		assertEquals(0, sample(output,30002));
	}

	@Test
	public void unknownModeReturnsTheInputItself(){
		byte[] input = {1,2};
		assertSame(input, DSP.distort(input,"Backward"));
	}

	private static int sample(byte[] bytes, int i){
		return (short) ((bytes[2*i] & 0xff) | (bytes[2*i+1] << 8));
	}
}
