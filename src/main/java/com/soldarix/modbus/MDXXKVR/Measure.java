package com.soldarix.modbus.MDXXKVR;

import com.soldarix.modbus.NumberParser;

import java.text.DecimalFormat;

/**
 * Class Measure.
 * Esta classe representa o objeto onde serão armazenados as medidas (tempo, ohms, amps, volts), bem como
 * possui metodos para obter os seus dados e realizar manipulação de dados de entrada dos mesmos, seja na sua fonte,
 * ou na sua forma de representação ou ainda comparar o objeto.
 */
public class Measure {

    /**
     * Atributo de classe que representa o tempo decorrido do teste.
     */
    private int elapsed;
    /**
     * Atributo de classe que representa a resistência ohm que está sendo medida.
     */
    private double ohms;
    /**
     * Atributo de classe que representa a corrente que esta sendo medida.
     */
    private double amps;
    /**
     * Atributo de classe que representa a tensão que está sendo aplicada.
     */
    private int volts;

    /**
     * Método de classe que obtem o valor da variável elapsed
     *
     * @return retorna o valor do atributo elapsed
     */
    public int getElapsed() {
        return elapsed;
    }

    /**
     * Método de classe que constroi uma String com o tempo formatado.
     *
     * @return retorna uma String que representa o tempo a que a medida (elapsed) está sendo feita.
     */
    public String getElapsedAsString() {
        return NumberParser.getTimeFormattedString(elapsed);
    }

    /**
     * Método de classe que atribui o valor a variável elapsed
     *
     * @param elapsed valor do atributo tempo a ser atribuído
     */
    public void setElapsed(int elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Método de classe que obtem o valor da variável ohms
     *
     * @return retorna o valor do atributo ohms
     */
    public double getOhms() {
        return ohms;
    }

    /**
     * Método de classe que cria uma String com a resistência sendo medida em uma tensão dada.
     *
     * @return retorna um String que representa a resistência (ohms), com as devidas correções de escala.
     */
    public String getOhmsAsString() {
        return formatResistance(volts, ohms);
    }

    /**
     * Método de classe que atribui o valor ao atributo ohms.
     *
     * @param ohms valor da resistência a ser atribuído
     */
    public void setOhms(double ohms) {
        this.ohms = ohms;
    }

    /**
     * Método de classe que obtem o valor da variável volts
     *
     * @return retorna o devido valor da tensão
     */
    public int getVolts() {
        return volts;
    }

    /**
     * Método de classe que cria uma String que representa a tensão aplicada.
     * O valor da tensão é formatado em V ou kV conforme a sua escala.
     *
     * @return retorna uma String relativa a tensão a que a medida está associada.
     */
    public String getVoltsAsString() {
        // Up to 999 V the value is shown in volts. From 1000 V it is divided by 1000, so 2500
        // becomes 2.5 before format2D and 12000 becomes 12 before format1D.
        if (volts <= 999) {
            return NumberParser.format0D.format((double) volts) + " V";
        }
        if (volts <= 9999) {
            return NumberParser.format2D.format(volts / 1000d) + " kV";
        }
        return NumberParser.format1D.format(volts / 1000d) + " kV";
    }

    /**
     * Método de classe que atribui o valor da variável tensão.
     *
     * @param volts valor de tensão a ser atribuído
     */
    public void setVolts(int volts) {
        this.volts = volts;
    }

    /**
     * Método de classe que obtem o valor da variável corrente de teste (amps).
     * @return retorna o valor de corrente da variável amps.
     */
    public double getAmps() {
        return amps;
    }

    /**
     * Método de classe que cria uma String que representa a corrente de teste. O valor dela é formatado
     * em nA, µA ou mA conforme a sua escala.
     * @return retorna uma String que representa a corrente de teste.
     */
    public String getAmpsAsString() {
        // This limit sits just under 1e-9 A. The same literal appears in isOverrange and
        // getBase500Factor, so any current below it counts as overrange everywhere. The three must
        // change together.
        if (amps < 9.999999999999999e-10) {
            return "0 A";
        } else if (amps < 9.909999999999998e-08) {
            return NumberParser.format1D.format(amps * 1e9) + " nA";
        } else if (amps < 9.900999999999998e-07) {
            return NumberParser.format0D.format(amps * 1e9) + " nA";
        } else if (amps < 9.91e-06) {
            return NumberParser.format2D.format(amps * 1e6) + " µA";
        } else if (amps < 9.991e-05) {
            return NumberParser.format1D.format(amps * 1e6) + " µA";
        } else if (amps < 0.0009901) {
            return NumberParser.format0D.format(amps * 1e6) + " µA";
        } else {
            // Everything from about 990.1 µA upward is shown in mA, so 0.0015 A becomes 1.5 before
            // format2D.
            return NumberParser.format2D.format(amps * 1000d) + " mA";
        }
    }

    /**
     * Método de classe que atribui o valor a variável corrente de test (amps)
     * @param amps valor a ser atribuído
     */
    public void setAmps(double amps) {
        this.amps = amps;
    }

    /**
     * Método de classe que determia um fator de base 500, que é utilizado para representar a resistência
     * de teste acima da faixa de medida. O fator é calculado a partir da tensão de teste quando a corrente
     * está abaixo do mínimo mensurável.
     * @param volts valor da tensão de teste
     * @return Em caso seja infinito, retorna o fator correspondente, em caso negativo, retorna -1.
     */
    public int getBase500Factor(int volts) {
        // Only an overrange current yields a factor. Otherwise -1 tells formatResistance to show
        // the measured ohms.
        if (amps < 9.999999999999999e-10) {
            // The factor counts whole 500 V steps and adds one when the remainder is at least 450
            // V. So 2450 V gives 4 + 1 = 5, and 2400 V stays 4. Below 450 V the result is 0 and is
            // raised to 1.
            int factor = volts / 500;
            // The cast keeps this from being integer division, which would always give 0.
            if (volts % 500 / (double) 500 >= 0.9) {
                factor++;
            }
            if (factor < 1) {
                return 1;
            } else {
                return factor;
            }
        }
        return -1;
    }

    /**
     * Método de classe que obtem se a medida é overrange ou não.
     */
    public boolean isOverrange() {
        return amps < 9.999999999999999e-10;
    }

    /**
     * Método de classe que formata a resistência de acordo com a sua escala.
     *
     * @param volts valor da tensão de teste
     * @param ohms valor da resistência de teste
     * @return uma String que representa a resistência de teste.
     */
    private String formatResistance(int volts, double ohms) {
        // For overrange, the stored ohms are ignored and a lower bound from the voltage is shown.
        // Factor 1 gives "> 500 GΩ", and factor 5 gives 0.5 * 5 = 2.5 TΩ.
        int factor = getBase500Factor(volts);
        if (factor > 0) {
            if(factor == 1) {
                return "> 500 GΩ";
            }
            return "> " + NumberParser.format0or1D.format(0.5 * factor) + " TΩ";
        }
        return formatResistance(ohms);
    }

    /**
     * Método de classe que auxiliar comparar a resistência medida com os valores delimitados para a mudança de escala
     * utilizado na formatação da resistência.
     * @param ohms valor da resistência de teste
     * @return retorna uma String relacionado com a resistência e com a sua devida escala de valores.
     */
    private String formatResistance(double ohms) {
        // Each range ends just before the next unit, so 960 kΩ already prints in MΩ and 1_200_000
        // Ω becomes 1.2. From 10.5 GΩ on, the literals need the d suffix because they exceed int
        // range.
        if (ohms <= 950_000) {
            return NumberParser.format0D.format(ohms / 1000d) + " kΩ";
        }
        if (ohms <= 10_500_000) {
            return NumberParser.format2D.format(ohms / 1e6) + " MΩ";
        }
        if (ohms <= 105_000_000) {
            return NumberParser.format1D.format(ohms / 1e6) + " MΩ";
        }
        if (ohms <= 1_050_000_000) {
            return NumberParser.format0D.format(ohms / 1e6) + " MΩ";
        }
        if (ohms <= 10_500_000_000d) {
            return NumberParser.format2D.format(ohms / 1e9) + " GΩ";
        }
        if (ohms <= 95_000_000_000d) {
            return NumberParser.format1D.format(ohms / 1e9) + " GΩ";
        }
        if (ohms <= 950_000_000_000d) {
            return NumberParser.format0D.format(ohms / 1e9) + " GΩ";
        } else {
            return NumberParser.format2D.format(ohms / 1e12) + " TΩ";
        }
    }

    /**
     * Método de classe que compara o objeto atual com um outro objeto de tipo idêntico.
     * @param obj o objeto para compara
     * @return um valor booleano, verdadeiro se os objetos forem iguais, falso se os objetos forem diferentes.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Measure)) {
            return false;
        }

        Measure measure2 = (Measure) obj;
        // All four fields must match. The doubles are compared with !=, so two distinct instances
        // holding NaN are never equal.
        if (elapsed != measure2.elapsed) {
            return false;
        }
        if (ohms != measure2.getOhms()) {
            return false;
        }
        if (amps != measure2.getAmps()) {
            return false;
        }
        if (volts != measure2.getVolts()) {
            return false;
        }
        return true;
    }

    /**
     * Método de classe que cria um hash para a classe Measure.
     * @return um código hash correspondente ao tempo e ao valor da resistência
     */
    @Override
    public int hashCode() {
        // Only elapsed and ohms feed the hash. Since equals also requires both to match, equal
        // measures still hash alike.
        int hash = 7;
        hash = 67 * hash + elapsed;
        // This folds the 64 bits of the double into an int by XOR of its high and low halves.
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.ohms) ^ (Double.doubleToLongBits(this.ohms) >>> 32));
        return hash;
    }
}
