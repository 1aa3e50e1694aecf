package com.soldarix.modbus.MDXXKVx;

import com.soldarix.modbus.NumberParser;

/**
 * Representa um ponto de medição realizado pelo dispositivo.
 * Cada ponto tem as informações do tempo decorrido, resistência, voltagem e amperagem.
 * 
 */
public class Measure {

	/**
	 * Whole seconds; the minute-and-second setter folds minutes into this value.
	 */
	private int elapsed; // Tempo decorrido em segundos.
	private double ohms; // Leitura da resistência em Ohms.
	private double volts; // Leitura da voltagem.
	private double amps; // Leitura da amperagem.
	
	/**
	 * Informa o tempo decorrido em segundos.
	 */
	public void setElapsed(int elapsed) {
		this.elapsed = elapsed;
	}
	
	/**
	 * Informa o tempo decorrido em minutos e segundos.
	 * @param min - minutes.
	 * @param sec - second.
	 */
	public void setElapsed(int min, int sec) {
		// 2 min 30 s is stored as 150 s. The seconds are not range-checked, so min=1, sec=75 also
		// gives 135 s.
		this.elapsed = (min * 60) + sec;
	}
	
	/**
	 * Retorna o tempo decorrido da medição especificado em segundos.
	 */
	public int getElapsed() {
		return this.elapsed;
	}
	
	/**
	 * Retorna o tempo decorrido da medição formatado.
	 */
	public String getElapsedAsString() {
		return NumberParser.getTimeFormattedString(this.elapsed);
	}
	
	/**
	 * Informa o valor da resistência em Ohms.
	 */
	public void setOhms(double ohms) {
		this.ohms = ohms;
	}
	
	/**
	 * Retorna o valor da resistência em Ohms.
	 */
	public double getOhms() {
		return this.ohms;
	}
	
	/**
	 * Retorna a resistência formatada de acordo com o valor e a escala.
	 */
	public String getOhmsAsString() {
		// Each scale has its own precision so the text stays short. Any exception in the
		// formatting falls back to "- - -".
		try {
			String strPont = "";
	
			if (this.ohms >= 1.0E12) {
				strPont = String.valueOf(NumberParser.format2D.format(this.ohms / 1.0E12)) + " T\u03a9";
	
				// Values of 10 TΩ and above are shown as a fixed ">10 TΩ" instead of a number.
				if (this.ohms / 1.0E12 >= 10.0D) {
					strPont = ">10 T\u03a9";
				}
			} else {
	
				if (this.ohms >= 1.0E9D) {
					double ohms = this.ohms / 1.0E9D;
	
					// For example, 2.5e9 Ω becomes 2.5 GΩ and is printed with format2D, and 30e9 Ω
					// becomes 30 GΩ and is printed with format1D.
					if (ohms >= 950) {
						strPont = String.valueOf(NumberParser.format2D.format(ohms)) + " G\u03a9";
					} else {
						if (ohms >= 95) {
							strPont = (int) ohms + "G\u03a9";
						} else {
							if (ohms >= 10.5D) {
								strPont = String.valueOf(NumberParser.format1D.format(ohms)) + " G\u03a9";
							} else {
								if (ohms >= 1.05D) {
									strPont = String.valueOf(NumberParser.format2D.format(ohms)) + " G\u03a9";
								} else {
									strPont = (int) (ohms * 1000) + " M\u03a9";
								}
							}
						}
					}
	
				} else if (this.ohms >= 1.0E6D) {
					// For example, 32e6 Ω gives t = 32, which is printed with format1D as MΩ.
					double t = this.ohms / 1.0E6D;
	
					if (t >= 105) {
						strPont = (int) t + " M\u03a9";
					} else if (t >= 10.5D) {
						strPont = String.valueOf(NumberParser.format1D.format(t)) + " M\u03a9";
					} else {
						strPont = String.valueOf(NumberParser.format2D.format(t)) + " M\u03a9";
					}
	
				} else {
	
					// Exactly 1000 Ω and below is printed as the raw double followed by " Ω".
					if (this.ohms > 1000) {
						double t = this.ohms / 1000;
	
						if (t >= 950) {
							strPont = String.valueOf(NumberParser.format2D.format(t)) + " k\u03a9";
						} else {
							strPont = (int) t + " k\u03a9";
						}
	
					} else {
						strPont = this.ohms + " \u03a9";
					}
				}
			}
			return strPont;
		}
		catch(Exception e) {
			return "- - -";
		}
	}
	
	/**
	 * True when the resistance is 10 TΩ or more, or when the current is below the 1 nA threshold.
	 * Zero or negative current is also treated as overrange.
	 */
	public boolean isOverrange() {
		if((ohms/1.0E12)>=10 || amps<9.999999999999999e-10)
			return true;
		return false;
	}
	
	/**
	 * Informa o valor da voltagem em Volts.
	 */
	public void setVolts(double volts) {
		this.volts = volts;
	}
	
	/**
	 * Retorna o valor da voltagem em Volts.
	 */
	public double getVolts() {
		return this.volts;
	}
	
	/**
	 * Retorna a voltagem formatada.
	 */
	public String getVoltsAsString() {
		return NumberParser.format2D.format(this.volts / 1000) + " kV";
	}
	
	/**
	 * Informa o valor da amperagem.
	 */
	public void setAmps(double amps) {
		this.amps = amps;
	}
	
	/**
	 * Retorna o valor da amperagem.
	 */
	public double getAmps() {
		return this.amps;
	}
	
	/**
	 * Retorna a amperagem formatada.
	 */
	public String getAmpsAsString() {
		
		try {
			// Each branch rescales to the largest unit in which the value is at least 1. For
			// example, 0.0025 A is shown as 2.5 mA.
			if(this.amps >= 1.0D) {
				return NumberParser.format2D.format(this.amps) + " A";
			}
			else if(this.amps/0.001 >= 1.0D) {
				return NumberParser.format2D.format(this.amps/0.001) + " mA";
			}
			else if(this.amps/1e-06 >= 1.0D) {
				if((this.amps/1e-06) > 950) {
					return NumberParser.format2D.format(this.amps/1e-06) + " \u00b5A";	
				}
				else if((this.amps/1e-06) > 105) {
					return (int) (this.amps/1e-06) + " \u00b5A";
				}
				else if((this.amps/1e-06) > 10.5D) {
					return NumberParser.format1D.format(this.amps/1e-06) + " \u00b5A";
				}
				return NumberParser.format2D.format(this.amps/1e-06) + " \u00b5A";
			}
			else if(this.amps/9.999999999999999e-10 >= 1.0D) {
				if((this.amps/9.999999999999999e-10) > 105) {
					return (int) (this.amps/9.999999999999999e-10) + " nA";
				}
				return NumberParser.format1D.format(this.amps/9.999999999999999e-10) + " nA";
			}
			else if(this.amps/9.999999999999998e-13 >= 1.0D) {
				return NumberParser.format2D.format(this.amps/9.999999999999998e-13) + " pA";
			}
			
			// Zero, negative, sub-picoampere and NaN currents all fail every branch and end up
			// here.
			return "0 nA";
		}
		catch(Exception e) {
			return "- - -";
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// Compara se o mesmo endereço de memória
	    if (obj == this) {
	        return true;
	    }
	    
	    // Faz um cast explícito
	    if (!(obj instanceof Measure)) {
	        return false;
	    }
	    Measure m = (Measure)obj;
	    
	    // Verifica se os atributos são iguais
	    if (elapsed != m.elapsed)
	    	return false;
	    if (ohms != m.getOhms())
	    	return false;
	    if (amps != m.getAmps())
	    	return false;
	    if (volts != m.getVolts())
	    	return false;
	    
	    return true;
	}
	
	@Override
	public int hashCode() {
	    // Only elapsed and ohms feed the hash. Objects that equals() treats as equal share both
	    // fields, so they still get equal hashes.
	    int hash = 7;
	    hash = 67 * hash + this.elapsed;
	    hash = 67 * hash + (int) (Double.doubleToLongBits(this.ohms) ^ (Double.doubleToLongBits(this.ohms) >>> 32));
	    return hash;
	}
}
