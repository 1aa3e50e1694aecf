/*
 * Turns a raw resistance reading into display text with a unit. formatResistance(int, double)
 * first tries to state a reading that is tiny against MAX_RESISTANCE as a rounded over-range bound
 * in steps of 500 or 50. Otherwise it falls back to showing MAX_RESISTANCE itself through the
 * tiered formatResistance(double). OVERRANGE, set to 5 here, caps both the step count and the top
 * tier.
 */
package com.soldarix.modbus.MD5KVR;

public class FormatData extends com.soldarix.modbus.MD15KVR.FormatData
{	
	public FormatData()
	{
		this.OVERRANGE = 5;
	}
	
    @Override
    public int getBase500Factor(int result, double MAX_RESISTANCE) 
    {
    	// Only a ratio below about 1e-9 gets a factor; any other returns -1. The count rounds up
    	// once the remainder reaches 450 (1470 gives 2 rem 470, so 3) and is clamped to 1..10.
    	if ((double) result / MAX_RESISTANCE < 9.999999999999999e-10) 
    	{
    		int c1 = result / 500;
    		int c2 = result % 500;
    		
    		if((double)c2 / (double) 500 >= 0.9)
    			c1 += 1;
    		
    		if(c1 > this.OVERRANGE * 2)
    			c1 = this.OVERRANGE * 2;

    		if(c1 < 1)
    			c1 = 1;
    		
    		return c1;
    	}
    	else
    		return -1;
    }
    
    public int getBase50Factor(int result, double MAX_RESISTANCE) 
    {
    	if ((double) result / MAX_RESISTANCE < 9.999999999999999e-10) 
    	{
    		int c1 = result / 50;
    		int c2 = result % 50;
    		
    		if((double)c2 / (double) 50 >= 0.9)
    			c1 += 1;
    		
    		if(c1 > this.OVERRANGE * 2)
    			c1 = this.OVERRANGE * 2;

    		if(c1 < 1)
    			c1 = 1;
    		
    		return c1;
    	}
    	else
    		return -1;
    }
    
	@Override
    public String formatResistance(int result, double MAX_RESISTANCE) 
	{
		int factor = getBase500Factor(result, MAX_RESISTANCE);
		
		if(factor > 0)
		{
			if(factor == 1)
			{
				// Factor 1 covers results below 950, so they are recounted in steps of 50: 170
				// gives 3, shown as "> 150 GΩ".
				factor = this.getBase50Factor(result, MAX_RESISTANCE);
				
				if(factor == 1)
					return "> 50 GΩ";
				else
					return "> " + format0or1D.format(factor*50) + " GΩ";
			}
			else
				return "> " + format0or1D.format((double)factor * 0.5) + " TΩ";
		}
		
		return formatResistance(MAX_RESISTANCE);
    }
	
	@Override
    public String formatResistance(double ohms) 
	{
		// Each tier picks a unit and formatter; above OVERRANGE TΩ only a bound is shown.
		if (ohms <= 950e3)
		    return format0D.format(ohms / 1e3) + " kΩ";
		else if (ohms <= 10.5e6)
		    return format2D.format(ohms / 1e6) + " MΩ";
		else if (ohms <= 105e6)
		    return format1D.format(ohms / 1e6) + " MΩ";
		else if (ohms <= 1.05e9)
		    return format0D.format(ohms / 1e6) + " MΩ";
		else if (ohms <= 10.5e9)
		    return format2D.format(ohms / 1e9) + " GΩ";
		else if (ohms <= 24e9)
		    return format1D.format(ohms / 1e9) + " GΩ";
		else if (ohms <= 95e9)
			return format1D_L.format(ohms / 1e9) + " GΩ";
		else if (ohms <= 950e9)
			return format0D_L.format(ohms / 1e9) + " GΩ";
		else if (ohms <= this.OVERRANGE * 1000000000000L)
			return format2D_L.format(ohms / 1e12) + " TΩ";
		else
			return "> " + this.OVERRANGE + " TΩ";
    }
}
