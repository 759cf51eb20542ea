package br.calvavel.docente;

public class Constantes {
    /**
     * Endereço do serviço da escola. Aqui, o serviço de stubs/ nesta máquina.
     */
    public static final byte[] URL_SERVICES = "http://localhost:8080".getBytes();
}
