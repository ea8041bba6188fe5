package com.alipay.sonic.sender;

/**
 * Sine DDS generator.
 */
public class DDS {
	
	//Look up table, keep 16 bit longer than need for the sake of increased resolution
	//to prevent roundoff errors from building up
	protected static final int SAMPLES_NUM = 65536; // Numbers of samples in a cycle of sine wave.
	protected static final int SAMPLES_DEP = 16; // Samples may come form 16Bit AD/DA converter.
	protected static final int SAMPLES_MSK = SAMPLES_NUM - 1;
	protected static final int SAMPLES_OFFDEP = SAMPLES_DEP;
	protected static final int SAMPLES_OFFNUM = SAMPLES_NUM;
	/**
	 * Table values span -32767 to 32767.
	 */
	protected static final double SAMPLE_MAX = Math.pow(2, SAMPLES_DEP - 1) - 1;
	/**
	 * One cycle is 2^32 phase units, so 97391 per Hz matches about 44100 reads per second.
	 */
	protected static final int FREQ_MULT = 97391; // Phase increment per Hz.
	protected static short[] SINE_TABLE = null;

	protected long PhaseAccumulator; // We can change phase, so here stores the current.
	protected long PhaseIncrement;

	public DDS(){
		if(SINE_TABLE == null){
			// initialize the precalculated values	
			final double step = 2 * Math.PI / SAMPLES_NUM;
			double angle = 0;
			// Fill the lookup table
			SINE_TABLE = new short[SAMPLES_NUM];
			//fill the table with  sin values for the angles from 0 to 2*PI
			for (int i = 0; i < SAMPLES_NUM; i++, angle += step) {
				 SINE_TABLE[i] = (short)(SAMPLE_MAX * Math.sin(angle));
			}
		}
		PhaseAccumulator = 0;
		PhaseIncrement = 0;
	}
	
	// Read DDS sine wave.
	public short Read(){
		// Operation of phase accumulator
		long iSamplePos = PhaseAccumulator >> SAMPLES_OFFDEP;
		// The upper 16 bits of the accumulator pick the entry, and the mask keeps the index in
		// range until the wrap below runs.
		short sample = SINE_TABLE[(int)(iSamplePos & SAMPLES_MSK)];
		PhaseAccumulator += PhaseIncrement;
		// Wrap around when the accumulator "overflows".
		if(iSamplePos >= SAMPLES_OFFNUM){
			final int numPower = 30;
			// On an int, 1 << 32 shifts by zero, so 2^32 is subtracted as four 2^30 steps.
			PhaseAccumulator = PhaseAccumulator
				- (1 << numPower) - (1 << numPower) - (1 << numPower) - (1 << numPower); // 2^30 * 4 = 2^32 = 65536 * 65536.
		}
		
		return sample;
	}

	// You can change frequency on the fly.
	public void SetFreq(int _freq){
		PhaseIncrement = FREQ_MULT * _freq;
	}
}
