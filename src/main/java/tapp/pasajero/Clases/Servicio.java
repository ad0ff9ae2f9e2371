/*
 * Holds one order's fields as they are stored in the database, and turns them into text for the
 * screens: an approximate fare, the city's surcharges, the duration, the route, the passenger list
 * and a readable state. calcularValor gets the taximeter table for the origin city from the shared
 * Modelo's params, and formatearPesos and unir format the numbers and lists. The has and EstaFull
 * checks report which parts of a draft are filled. reset puts the same object back to its initial
 * values, so anything that holds the draft keeps a valid reference.
 */
package tapp.pasajero.Clases;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * An order (ordenes/{id} or historial/{id}), also used as the passenger's draft
 * (Modelo.currentService). Mapped by its public fields.
 */
public class Servicio {

    public String id = "";
    // SinConfirmar, NoAsignado, NoAtendido, Cotizar, Asignado, "En Camino", Transportando,
    // Finalizado, Anulado, Cancelado, CanceladoPorConductor, CanceladoPorUsuario
    public String estado = "";
    public boolean pedirYa = false;
    public boolean abierto = false;
    public boolean dragOrigen = false;
    public boolean envioPuntoRecogida = false;

    // City names and addresses; null while unset.
    public String origen;
    public String destino;
    public String direccionOrigen;
    public String direccionDestino;
    public Ubicacion ubiOrigen;
    public Ubicacion ubiDestino;

    // Driving route in metres and seconds; -1 when there is no route.
    public long distanciaConduciendo = -1;
    public long tiempoConduciendoEnSegudos = -1;

    public String fechaEnOrigen;
    public String horaEnOrigen;
    public String observaciones = "";

    public Conductor conductor = new Conductor();
    public Vehiculo vehiculo = new Vehiculo();
    public String idConductor = "";
    public String matricula = "";
    public ArrayList<Mensaje> mensajes = new ArrayList<>();
    // Null until the order is created.
    public Long cosecutivoOrden;
    public String idPasajero = "";
    // idNombre of the chosen Vehiculos
    public String tipoVehiculo = "";
    // Names of the additional passengers.
    public ArrayList<String> pasajeros = new ArrayList<>();
    // City names of the stops, in order.
    public ArrayList<String> paradas = new ArrayList<>();
    // Hours of an open service.
    public int duracion = 0;
    public String fechaCreacion;
    // Null until rated.
    public Calificacion calificacion;

    /**
     * The label is added only when there is an amount, so an order with no estimate gives an empty
     * string instead of a bare label.
     */
    public String getValorAproximado() {
        String valor = getValorAproximadoSinEtiqueta();
        if (valor.equals("")) {
            return "";
        }
        return "Valor aproximado: " + valor;
    }

    /**
     * A negative result from calcularValor means there is no estimate and gives an empty string;
     * any other result is formatted as pesos.
     */
    public String getValorAproximadoSinEtiqueta() {
        long valor = calcularValor();
        if (valor < 0) {
            return "";
        }
        return formatearPesos(valor);
    }

    /**
     * Estimated fare in pesos, or -1 when it can't be estimated.
     */
    private long calcularValor() {
        // The table is chosen by the origin city. The steps below treat a null table as a city
        // with no table of its own.
        Params params = Modelo.getInstance().params;
        Taximetro tabla = params.getTablaTax(origen);

        // An open service is priced only by the hour, and the route is not used. For example,
        // 30000 per hour for 3 hours gives 90000. A missing rate or zero hours gives -1.
        if (abierto) {
            if (tabla != null && tabla.servicioPorHora > 0 && duracion > 0) {
                return (long) tabla.servicioPorHora * duracion;
            }
            return -1;
        }

        // Without a positive route distance there is no fare by distance, so both the table branch
        // and the per-kilometre branch are skipped.
        if (distanciaConduciendo <= 0) {
            return -1;
        }

        if (tabla == null) {
            // The fallback price multiplies the metres by the price per kilometre before dividing
            // by 1000, so part of a kilometre still counts. For example, 2000 per km over 5400 m
            // gives 2000*5400/1000 = 10800.
            return params.precioKilometro * distanciaConduciendo / 1000;
        }

        // The taximeter fare starts from the flag fall (banderazo). A distance part and a time
        // part are then added to it.
        long valor = tabla.banderazo;
        if (tabla.caidaPorMetro > 0) {
            // Distance is charged per step of caidaPorMetro metres at costoCaidaPorMetro per step.
            // The > 0 check leaves a table with no distance step out of this part.
            valor += (distanciaConduciendo / tabla.caidaPorMetro) * tabla.costoCaidaPorMetro;
        }
        // The time part is added only when the table has a time step and the route has a known
        // duration. The -1 default is skipped.
        if (tabla.caidaPorSegundo > 0 && tiempoConduciendoEnSegudos > 0) {
            valor += (tiempoConduciendoEnSegudos / tabla.caidaPorSegundo) * tabla.costoCaidaPorSegundo;
        }
        // The total is raised to the minimum fare. For example, a computed 4800 with carreraMinima
        // 5200 gives 5200.
        return Math.max(valor, tabla.carreraMinima);
    }

    /**
     * Colombian pesos with '.' as thousands separator, e.g. 12500 -> "$12.500".
     */
    private static String formatearPesos(long valor) {
        // The symbols are set explicitly so the text does not depend on the device locale. The
        // "#,##0" pattern shows no decimals, so only the '.' grouping separator appears.
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
        simbolos.setGroupingSeparator('.');
        simbolos.setDecimalSeparator(',');
        DecimalFormat formato = new DecimalFormat("#,##0", simbolos);
        return "$" + formato.format(valor);
    }

    /**
     * The surcharges of the city's taximeter table that apply, joined with ", ".
     */
    public String getValorTextoTaximetro(String ciudad) {
        // The surcharges come from the table of the city passed in, which may differ from the
        // order's origin. No table gives an empty string.
        Taximetro tabla = Modelo.getInstance().params.getTablaTax(ciudad);
        if (tabla == null) {
            return "";
        }
        ArrayList<String> recargos = new ArrayList<>();
        // Night and Sunday or holiday surcharges are listed only when the table switches them on.
        // Airport and door-to-door surcharges are listed whenever their amount is positive.
        if (tabla.recargoNocturnoActivado) {
            recargos.add("Recargo nocturno " + formatearPesos(tabla.recargoNocturno));
        }
        if (tabla.recargoDominicalFestivoActivado) {
            recargos.add("Recargo dominical o festivo " + formatearPesos(tabla.recargoDominicalFestivo));
        }
        if (tabla.recargoAeropuerto > 0) {
            recargos.add("Recargo aeropuerto " + formatearPesos(tabla.recargoAeropuerto));
        }
        if (tabla.recargoPuertaAPuerta > 0) {
            recargos.add("Recargo puerta a puerta " + formatearPesos(tabla.recargoPuertaAPuerta));
        }
        return unir(recargos, ", ");
    }

    /**
     * Only an open service with a positive number of hours has a duration text. 1 gives the
     * singular "1 hora", and 3 gives "3 horas".
     */
    public String getDuracionCadena() {
        if (!abierto || duracion <= 0) {
            return "";
        }
        if (duracion == 1) {
            return "1 hora";
        }
        return duracion + " horas";
    }

    public String getTipoVehiculo() {
        // Null becomes an empty string, so callers can show or compare the value directly.
        if (tipoVehiculo == null) {
            return "";
        }
        return tipoVehiculo;
    }

    public String getListaPasajerosCompleta() {
        return unir(pasajeros, ", ");
    }

    /**
     * The stops are joined into one line. For example, ["Cali", "", "Palmira"] gives "Cali -
     * Palmira", because unir drops empty entries.
     */
    public String getRuta() {
        return unir(paradas, " - ");
    }

    /**
     * Null and empty items are skipped, and the separator goes only between kept items. So no
     * leading, trailing or doubled separators appear, and a null list gives an empty string.
     */
    private static String unir(ArrayList<String> lista, String separador) {
        if (lista == null) {
            return "";
        }
        StringBuilder texto = new StringBuilder();
        for (String item : lista) {
            if (item == null || item.equals("")) {
                continue;
            }
            if (texto.length() > 0) {
                texto.append(separador);
            }
            texto.append(item);
        }
        return texto.toString();
    }

    public String getEstadoLeible() {
        if (estado == null) {
            return "";
        }
        // Each stored state maps to the lowercase Spanish text shown to the passenger. An unknown
        // state is shown as it is stored.
        switch (estado) {
            case "SinConfirmar":
                return "sin confirmar";
            case "NoAsignado":
                return "buscando conductor";
            case "NoAtendido":
                return "no atendido";
            case "Cotizar":
                return "en cotización";
            case "Asignado":
                return "asignado";
            case "En Camino":
                return "en camino";
            case "Transportando":
                return "transportando";
            case "Finalizado":
                return "finalizado";
            case "Anulado":
                return "anulado";
            case "Cancelado":
                return "cancelado";
            case "CanceladoPorConductor":
                return "cancelado por el conductor";
            case "CanceladoPorUsuario":
                return "cancelado por el usuario";
            default:
                return estado;
        }
    }

    public boolean hasConductor() {
        return idConductor != null && !idConductor.equals("");
    }

    /**
     * True for an open service whose hours are still 0 or less. In that case getDuracionCadena and
     * the hourly fare are both empty.
     */
    public boolean faltaConfigurarAbierto() {
        return abierto && duracion <= 0;
    }

    public boolean hasDestinoDefinido() {
        return direccionDestino != null && !direccionDestino.equals("");
    }

    /**
     * The origin counts as complete only when the city, the address and the coordinates are all
     * set. An empty string counts as unset, the same as null.
     */
    public boolean origenEstaFull() {
        return origen != null && !origen.equals("")
                && direccionOrigen != null && !direccionOrigen.equals("")
                && ubiOrigen != null;
    }

    public boolean destinoEstaFull() {
        return destino != null && !destino.equals("")
                && direccionDestino != null && !direccionDestino.equals("")
                && ubiDestino != null;
    }

    public boolean hasSetParadasAdicionales() {
        return paradas != null && !paradas.isEmpty();
    }

    public boolean hasSetVehiculo() {
        return tipoVehiculo != null && !tipoVehiculo.equals("");
    }

    public boolean hasPasajeros() {
        return pasajeros != null && !pasajeros.isEmpty();
    }

    public boolean hasObservaciones() {
        return observaciones != null && !observaciones.equals("");
    }

    /**
     * Puts every field back to its initial value (the same object stays in use as the draft).
     */
    public void reset() {
        // Lists and nested objects get new instances instead of being cleared, so any code that
        // still holds the old ones keeps their contents.
        id = "";
        estado = "";
        pedirYa = false;
        abierto = false;
        dragOrigen = false;
        envioPuntoRecogida = false;
        origen = null;
        destino = null;
        direccionOrigen = null;
        direccionDestino = null;
        ubiOrigen = null;
        ubiDestino = null;
        // -1 again means no route, so calcularValor gives no estimate until a new route is set.
        distanciaConduciendo = -1;
        tiempoConduciendoEnSegudos = -1;
        fechaEnOrigen = null;
        horaEnOrigen = null;
        observaciones = "";
        conductor = new Conductor();
        vehiculo = new Vehiculo();
        idConductor = "";
        matricula = "";
        mensajes = new ArrayList<>();
        cosecutivoOrden = null;
        idPasajero = "";
        tipoVehiculo = "";
        pasajeros = new ArrayList<>();
        paradas = new ArrayList<>();
        duracion = 0;
        fechaCreacion = null;
        calificacion = null;
    }
}
