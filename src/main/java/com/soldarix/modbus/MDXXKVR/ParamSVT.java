package com.soldarix.modbus.MDXXKVR;

/**
 * Class ParamSVT.
 * Essa classe tem como intuito representar a parametrização do teste de tensão em degraus (SVT).
 * Possui dados para a manipulação dos parâmetros de seu teste, pois representa o Limite de resistência (LIM),
 * a tensão final (VFINAL), o incremento de tensão de cada degrau e o tempo de cada degrau.
 */
public class ParamSVT extends Params {

    /**
     * Variável de tensão que representa a tensão final do teste.
     */
    private int FINAL_VOLTAGE = 0;
    /**
     * Variável que representa o tempo de cada degrau de tensão.
     * Representado em Segundos (s).
     */
    private int STEP_TIME = 0;
    /**
     * Variável em volts (int), que representa o incremento de tensão por
     * um determinado tempo ao longo da aplicação do teste.
     */
    private int STEP_VOLTAGE = 0;
    /**
     * Variável referente ao limite de resistência definido para o teste.
     */
    private double LIMIT_RESISTANCE = 0;

    /**
     * Método da classe que obtem um inteiro representando a tensão final do teste.
     *
     * @return um número com a tensão final configurada.
     */
    public int getFinalVolts() {
        return FINAL_VOLTAGE;
    }

    /**
     * Método de classe que posteriormente é usado para construir uma String referente a tensão final.
     *
     * @return uma String referente a tensão final e a sua unidade associada de voltagem
     */
    public String getFinalVoltsAsString() {
        // The value is printed in plain volts without kV scaling, so 5000 gives "5000 V".
        return FINAL_VOLTAGE + " V";
    }

    /**
     * Método de classe que ajusta o valor da tensão final para o valor do parâmetro voltagem.
     *
     * @param volts um número relativo ao valor de tensão final que será aplicado durante o teste.
     * @see #getFinalVolts()
     */
    public void setFinalVolts(int volts) {
        this.FINAL_VOLTAGE = volts;
    }

    /**
     * Método de classe que obtem o valor limite de resistência definido para o teste.
     *
     * @return o valor de resistência limite.
     */
    public double getLim() {
        return LIMIT_RESISTANCE;
    }

    /**
     * Método de classe que formata a string de resistência limite com a sua unidade.
     *
     * @return uma String que representa o valor resistência definido como limite.
     */
    public String getLimAsString() {
        // The value is narrowed to float and truncated by formatMaxOhms. 950_000 Ω prints as "950
        // kΩ", and 1.05e6 Ω prints as "1 MΩ".
        return formatMaxOhms((float) LIMIT_RESISTANCE);
    }

    /**
     * Método de classe usado para atribuir o valor de resistência limite.
     *
     * @param R valor da resistência limite atual de teste.
     */
    public void setLim(double R) {
        // The limit is stored as given, with no check on sign or range.
        this.LIMIT_RESISTANCE = R;
    }

    /**
     * Método de classe que obtem um valor inteiro relacionado ao incremento de tensão de cada degrau.
     *
     * @return um número representando o incremento de tensão durante o teste.
     */
    public int getStepVolts() {
        return STEP_VOLTAGE;
    }

    /**
     * Método que obtem a String relacionada ao valor do incremento de tensão como unidade associada (V).
     *
     * @return uma String relativa ao valor de incremento de tensão do teste.
     */
    public String getStepVoltsAsString() {
        // The value is printed in plain volts. Nothing here ties the step to FINAL_VOLTAGE, so a
        // step larger than the final voltage is accepted.
        return STEP_VOLTAGE + " V";
    }

    /**
     * Método de classe que atribui um novo valor relativo a quantidade de volts que devem ser atribuídos, a cada incremento
     * de tensão atual do teste.
     *
     * @param volts quantidade de tensão de incremento atual do teste.
     */
    public void setStepVolts(int volts) {
        // No check is made that the step is positive or below the final voltage.
        this.STEP_VOLTAGE = volts;
    }

    /**
     * Método de classe que obtem a relativa quantidade de tempo que deve ser conferida a um incremento de tensão de teste.
     *
     * @return um número que representa o tempo em que deve haver um incremento em segundos
     */
    public int getStepTime() {
        return STEP_TIME;
    }

    /**
     * Método de classe que forma a String relativa ao tempo em que deve ser incrementado a tensão do teste com sua unidade acoplada (s).
     *
     * @return uma String referente quantidade de seguntos (tempo) entre um incremento de tensão atualmente.
     */
    public String getStepTimeAsString() {
        // The seconds are printed raw with " s" instead of through
        // NumberParser.getTimeFormattedString, so 90 gives "90 s".
        return STEP_TIME + " s";
    }

    /**
     * Método de classe usado para atribuir um valor relativo a quando deve ocorrer o incremento de tensão durante o teste.
     *
     * @param time valor em que deve-se adicionar volts durante o teste.
     */
    public void setStepTime(int time) {
        // Zero or negative step times are stored unchanged.
        this.STEP_TIME = time;
    }
}
