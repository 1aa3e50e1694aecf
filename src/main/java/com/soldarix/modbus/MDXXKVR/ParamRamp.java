package com.soldarix.modbus.MDXXKVR;

import com.soldarix.modbus.NumberParser;

/**
 * Class ParamRamp.
 * Essa classe tem como intuito representar a parametrização do teste rampa.
 * Possui dados para a manipulação dos parâmetros de seu teste, pois representa o Limite de resistência
 * (LIM), a tensão de teste que é aumentada ao longo do tempo (VFINAL) e o tempo total que o teste ira ser realizado.
 */
public class ParamRamp extends Params {

    /**
     * Variável de tensão que representa a tensão final da rampa.
     */
    private int FINAL_VOLTAGE = 0;
    /**
     * Variável do tempo do teste.
     */
    private int TEST_TIME = 0;
    /**
     * Variável referente ao valor limite de resistência do teste
     */
    private double LIMIT_RESISTANCE = 0;

    /**
     * Método de classe que obtém o valor da tensão final da rampa.
     *
     * @return o valor da tensão final.
     */
    public int getFinalVolts() {
        return FINAL_VOLTAGE;
    }

    /**
     * Método de classe que constrói uma String referente a tensão final.
     *
     * @return uma String referente a tensão final numericamente e sua identificação de unidade, agregado.
     */
    public String getFinalVoltsAsString() {
        // The value is printed in plain volts without kV scaling. 5000 gives "5000 V", and an
        // unset instance gives "0 V".
        return FINAL_VOLTAGE + " V";
    }

    /**
     * Método de classe usado para atribuir o valor da tensão final da rampa.
     *
     * @param volts um número que represente a tensão desejada.
     */
    public void setFinalVolts(int volts) {
        FINAL_VOLTAGE = volts;
    }

    /**
     * Método de classe que obtem o valor referente a resistência limite.
     *
     * @return um double com o valor da resistência limite do teste.
     */
    public double getLim() {
        return LIMIT_RESISTANCE;
    }

    /**
     * Método de classe que auxilia a obter o valor referente a uma resistência limite formatada com a sua unidade.
     *
     * @return uma String referente a resistência limite.
     */
    public String getLimAsString() {
        // The value is narrowed to float and truncated by formatMaxOhms, so 1.8e6 Ω prints as "1
        // MΩ".
        return formatMaxOhms((float) LIMIT_RESISTANCE);
    }

    /**
     * Método de classe que ajusta a resistência limite para o valor existente no parâmetro deste método.
     *
     * @param resistance o valor resistência que será atribuição atual do teste.
     */
    public void setLim(double resistance) {
        // The limit is stored unchanged. Only its text form is truncated.
        this.LIMIT_RESISTANCE = resistance;
    }

    /**
     * Método de classe para obter o tempo de teste como um inteiro.
     *
     * @return um inteiro representando o tempo de teste.
     */
    public int getTime() {
        return TEST_TIME;
    }

    /**
     * Método de classe auxiliar que obtém uma String relacionada ao tempo de teste.
     *
     * @return uma String relacionada ao valor do tempo de teste de acordo com a seu valor numérico (int).
     */
    public String getTimeAsString() {
        // TEST_TIME goes through the same formatter as a measure's elapsed time.
        return NumberParser.getTimeFormattedString(TEST_TIME);
    }

    /**
     * Método de classe que ajusta o tempo de teste para o valor do parâmetro time deste método.
     *
     * @param time o valor referente ao tempo de teste desejado.
     */
    public void setTime(int time) {
        // There is no range check, so zero or negative times are stored as given.
        this.TEST_TIME = time;
    }
}
