/*
 * Checks the app's business rules without any screen, by calling Servicio and the command classes
 * against the seeded test database. It covers the fare estimate and surcharge text per city, date
 * parsing and arithmetic in Utility, the cancel counter with the minimum and maximum sanctions,
 * and an order's path from draft to live order to history. Each test sets state through Modelo or
 * by writing database paths, calls a command, drains the looper, then reads back the callback's
 * result and what was stored. Callback results are folded into short strings such as
 * "true|message" or "fallo Asignado", so one assertEquals can check them.
 */
package tapp.pasajero;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tapp.pasajero.Clases.Modelo;
import tapp.pasajero.Clases.Servicio;
import tapp.pasajero.Clases.Ubicacion;
import tapp.pasajero.Comandos.CmdCancel;
import tapp.pasajero.Comandos.CmdOrden;
import tapp.pasajero.Comandos.CmdParams;
import tapp.pasajero.sistema.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the screens rest on, through the app's own classes: fare, dates, sanctions, an order's life.
 */
public class ReglasTest extends PruebaBase {

    /**
     * Node of the signed-in passenger that holds the cancel counter, the sanction flags and dates,
     * and the cancel history. The trailing slash lets field names be appended directly.
     */
    private static final String CANCELACIONES = "usuarios/" + UID + "/cancelaciones/";

    @Test
    public void valorAproximadoConLaTablaDeLaCiudad() {
        // Loaded first, because the expected amounts below come from the seed's city tables.
        cargarParametros();
        Servicio serv = new Servicio();
        serv.origen = "Bogotá";
        // With only the origin set, both getters give an empty string instead of an amount.
        assertEquals("", serv.getValorAproximado());
        assertEquals("", serv.getValorAproximadoSinEtiqueta());

        // 3900 + (8000 / 80) * 100 + (1200 / 30) * 100 = 17900
        serv.distanciaConduciendo = 8000;
        serv.tiempoConduciendoEnSegudos = 1200;
        // Amounts use a dot as the thousands separator and no decimals. The labelled form adds the
        // "Valor aproximado" prefix.
        assertEquals("Valor aproximado: $17.900", serv.getValorAproximado());
        assertEquals("$17.900", serv.getValorAproximadoSinEtiqueta());

        // 3900 + 10 * 100 + 2 * 100 = 5100, below the carrera mínima 5700
        serv.distanciaConduciendo = 800;
        serv.tiempoConduciendoEnSegudos = 60;
        assertEquals("$5.700", serv.getValorAproximadoSinEtiqueta());

        // Girardot has no table: precioKilometro 1500 x 8 km
        serv.origen = "Girardot";
        serv.distanciaConduciendo = 8000;
        // The 60 s of driving time left from the previous step does not enter Girardot's fare,
        // since 8000 m at 1500 per km already makes the whole 12000.
        assertEquals("$12.000", serv.getValorAproximadoSinEtiqueta());

        // Open service: servicioPorHora 32000 x 3 hours, whatever the distance
        serv.origen = "Bogotá";
        // The 8000 m still set is ignored once abierto is true.
        serv.abierto = true;
        serv.duracion = 3;
        assertEquals("$96.000", serv.getValorAproximadoSinEtiqueta());
    }

    @Test
    public void textoTaximetroSoloConLosRecargosQueAplican() {
        cargarParametros();
        Servicio serv = new Servicio();
        // The city comes from the argument, while serv.origen stays unset here. Only the
        // surcharges that city defines are listed, joined by comma and space. A city without any
        // surcharges gives an empty string.
        assertEquals("Recargo nocturno $2.500, Recargo aeropuerto $4.500, Recargo puerta a puerta $900",
                serv.getValorTextoTaximetro("Bogotá"));
        assertEquals("", serv.getValorTextoTaximetro("Ibagué"));
        assertEquals("", serv.getValorTextoTaximetro("Girardot"));
    }

    @Test
    public void fechasSeLeenComoSeEscriben() {
        SimpleDateFormat conSegundos = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat sinSegundos = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // getFechaHora writes seconds, so the round trip through the seconds parser reproduces the
        // string exactly.
        String ahora = Utility.getFechaHora();
        Date leida = Utility.convertStringConHoraMilisToDate(ahora);
        assertNotNull(leida);
        assertEquals(ahora, conSegundos.format(leida));
        Date sinSeg = Utility.convertStringConHoraToDate(ahora);
        assertNotNull(sinSeg);
        // The minute parser drops the seconds, so only the first 16 characters, up to HH:mm,
        // survive the round trip.
        assertEquals(ahora.substring(0, 16), sinSegundos.format(sinSeg));

        String deHoy = Utility.convertDateToString(new Date()) + " " + Utility.getHora();
        Date hoy = Utility.convertStringConHoraToDate(deHoy);
        assertNotNull(hoy);
        // Two minutes of slack cover the seconds lost in the minute-level parse and a clock tick
        // between the reads.
        assertTrue(Math.abs(System.currentTimeMillis() - hoy.getTime()) < 2 * 60000);
        // Unparseable input gives null rather than an exception. The seconds parser likewise
        // rejects a string that has no seconds.
        assertNull(Utility.convertStringConHoraToDate("ayer"));
        assertNull(Utility.convertStringConHoraMilisToDate("2024-06-15 10:00"));

        Date base = Utility.convertStringConHoraMilisToDate("2024-06-15 23:50:00");
        // Adding 31 minutes to 23:50:00 crosses midnight to 00:21:00 of the next day. Adding 24
        // hours lands on the same time of the next day.
        assertEquals("2024-06-16 00:21:00", conSegundos.format(Utility.addMinutosAFechaActual(base, 31)));
        assertEquals("2024-06-16 23:50:00", conSegundos.format(Utility.addHorasAFecha(base, 24)));
        // The one-argument overload counts from now. The window (29, 30] minutes allows for the
        // time spent between that call and currentTimeMillis.
        long dentroDe = Utility.addMinutosAFechaActual(30).getTime() - System.currentTimeMillis();
        assertTrue(dentroDe > 29 * 60000 && dentroDe <= 30 * 60000);
    }

    @Test
    public void contadorDeBusquedasCanceladasSubeDesdeLaBaseYSeReinicia() {
        // Set so the command works on pasajero1's node, which the assertions read.
        Modelo.getInstance().uid = UID;
        final List<Integer> cuentas = new ArrayList<>();
        CmdCancel.OnCancel anotar = new CmdCancel.OnCancel() {
            @Override
            public void cancelo(int cantidad) {
                cuentas.add(cantidad);
            }
        };
        // With no stored count, the first increment reports 1.
        CmdCancel.incremetarBusquedasCanceladas(anotar);
        esperar();
        // The second increment starts from the 4 written here, not from the 1 it reported earlier,
        // so each increment reads the stored value: 4 + 1 = 5.
        escribir(CANCELACIONES + "cantidadDeBusquedasCanceladas", 4L);
        CmdCancel.incremetarBusquedasCanceladas(anotar);
        esperar();
        assertEquals("[1, 5]", cuentas.toString());
        assertEquals(5L, leer(CANCELACIONES + "cantidadDeBusquedasCanceladas"));
        CmdCancel.resetContadorBusquedasCanceladas();
        esperar();
        // The reset stores 0 as a number rather than removing the field.
        assertEquals(0L, leer(CANCELACIONES + "cantidadDeBusquedasCanceladas"));
    }

    @Test
    public void sancionesBloqueanHastaVencerYLuegoSeLimpian() {
        cargarParametros();
        Modelo.getInstance().uid = UID;
        // The reply is the flag, a bar, then the message. The message is empty when no sanction
        // applies.
        assertEquals("false|", sancion());

        // Minimum sanction while searching: 30 minutes (seed)
        escribir(CANCELACIONES + "sancionMinimaPorCancelarEnBusqueda", true);
        escribir(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda", haceMinutos(10));
        // A sanction written 10 minutes ago is still inside the 30-minute window, so the check
        // blocks.
        String respuesta = sancion();
        assertTrue(respuesta, respuesta.startsWith("true|No podrás solicitar ningún servicio por 30 minutos"));
        escribir(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda", haceMinutos(31));
        // At 31 minutes the sanction has expired. The check reports no sanction and clears the
        // flag and the date itself, as the two reads below show.
        assertEquals("false|", sancion());
        assertEquals(false, leer(CANCELACIONES + "sancionMinimaPorCancelarEnBusqueda"));
        assertNull(leer(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda"));

        // Minimum sanction after assignment: 60 minutes, so 45 minutes ago still blocks
        escribir(CANCELACIONES + "sancionMinimaPorCancelarEnServicioAsignado", true);
        escribir(CANCELACIONES + "fechaSancionadoPorCancelarEnServicioAsignado", haceMinutos(45));
        assertTrue(sancion().startsWith("true|No podrás solicitar ningún servicio por 60 minutos"));
        // Turned off so the assigned-service sanction does not block the maximum case that
        // follows.
        escribir(CANCELACIONES + "sancionMinimaPorCancelarEnServicioAsignado", false);

        // Maximum sanction: 24 hours, then counters and flags reset
        escribir(CANCELACIONES + "cantidadDeBusquedasCanceladas", 5L);
        escribir(CANCELACIONES + "sancionMinimaPorCancelarEnBusqueda", true);
        escribir(CANCELACIONES + "sancionMaximaPorCancelarEnBusqueda", true);
        escribir(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda", haceMinutos(23 * 60));
        // 23 hours into a 24-hour sanction still blocks.
        assertTrue(sancion().startsWith("true|No podrás solicitar ningún servicio hasta mañana"));
        escribir(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda", haceMinutos(24 * 60 + 1));
        // At 24 hours and one minute the sanction ends. The check then sets the counter back to 0,
        // both search flags to false, and removes the date.
        assertEquals("false|", sancion());
        assertEquals(0L, leer(CANCELACIONES + "cantidadDeBusquedasCanceladas"));
        assertEquals(false, leer(CANCELACIONES + "sancionMaximaPorCancelarEnBusqueda"));
        assertEquals(false, leer(CANCELACIONES + "sancionMinimaPorCancelarEnBusqueda"));
        assertNull(leer(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda"));
    }

    @Test
    public void cancelacionConSancionGuardaLaFecha() {
        Modelo.getInstance().uid = UID;
        // With false, the cancel is recorded without writing a sanction date.
        CmdCancel.addCancelacionToHistorico("orden-a", "BusquedaConductor", false);
        esperar();
        assertNull(leer(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda"));
        CmdCancel.addCancelacionToHistorico("orden-b", "BusquedaConductor", true);
        esperar();
        Map<?, ?> historial = (Map<?, ?>) leer(CANCELACIONES + "historial");
        // Both cancels are in the history, with or without a sanction.
        assertEquals(2, historial.size());
        Object fecha = leer(CANCELACIONES + "fechaSancionadoPorCancelarEnBusqueda");
        Date leida = Utility.convertStringConHoraMilisToDate((String) fecha);
        assertNotNull(leida);
        // The date is stored in the seconds format and lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - leida.getTime()) < 60000);
    }

    @Test
    public void vidaDeUnaOrden() {
        final Modelo modelo = Modelo.getInstance();
        modelo.uid = UID;
        // Category A gives the order state NoAsignado and category B gives SinConfirmar, as the
        // reads below show.
        modelo.pasajero.categoria = "A";
        Servicio borrador = modelo.currentService;
        borrador.origen = "Bogotá";
        borrador.direccionOrigen = "Carrera 7 32-16";
        borrador.ubiOrigen = new Ubicacion();
        borrador.ubiOrigen.latitud = 4.6166;
        borrador.ubiOrigen.longitud = -74.0686;
        borrador.distanciaConduciendo = 8000;
        // Stores the draft under usuarios/<uid>/currentService. The orders created below copy its
        // fields, so the draft is deleted only after both exist.
        CmdOrden.saveCurrentService(false);
        esperar();
        assertEquals("Carrera 7 32-16", leer("usuarios/" + UID + "/currentService/direccionOrigen"));

        String id1 = crearOrden();
        modelo.pasajero.categoria = "B";
        String id2 = crearOrden();
        CmdOrden.deleteCurrenteService();
        esperar();
        assertNull(leer("usuarios/" + UID + "/currentService"));
        // Consecutive numbers count up per order created: 1, then 2.
        assertEquals(1L, leer("ordenes/" + id1 + "/cosecutivoOrden"));
        assertEquals(2L, leer("ordenes/" + id2 + "/cosecutivoOrden"));
        assertEquals(UID, leer("ordenes/" + id1 + "/idPasajero"));
        assertEquals("Carrera 7 32-16", leer("ordenes/" + id1 + "/direccionOrigen"));
        assertEquals("NoAsignado", leer("ordenes/" + id1 + "/estado"));
        assertEquals("SinConfirmar", leer("ordenes/" + id2 + "/estado"));

        // The callbacks are left empty because only the side effect matters: the listener fills
        // Modelo with the passenger's orders.
        CmdOrden.getOrdenesPasajero(new CmdOrden.OnOrdenesListener() {
            @Override
            public void nueva(String idServ) {
            }

            @Override
            public void modificada(String idServicio, boolean cambioEstado) {
            }

            @Override
            public void eliminada() {
            }
        });
        esperar();
        assertEquals(2, modelo.getNumeroServicios());

        // From NoAsignado the change succeeds and is stored.
        assertEquals("exito", cambiarANoAtendido(modelo.getOrdenById(id1)));
        assertEquals("NoAtendido", leer("ordenes/" + id1 + "/estado"));
        escribir("ordenes/" + id2 + "/estado", "Asignado");
        // From Asignado the change is refused. The callback names the current state and the stored
        // state stays as it was.
        assertEquals("fallo Asignado", cambiarANoAtendido(modelo.getOrdenById(id2)));
        assertEquals("Asignado", leer("ordenes/" + id2 + "/estado"));

        // The move deletes the live order, keeps the given state under historial, and the model's
        // listener drops the order, leaving one.
        CmdOrden.moverServicioAHistorico(id1, "NoAtendido");
        esperar();
        assertNull(leer("ordenes/" + id1));
        assertEquals("NoAtendido", leer("historial/" + id1 + "/estado"));
        assertEquals(1, modelo.getNumeroServicios());
        assertNull(modelo.getOrdenById(id1));

        final Servicio[] hallada = new Servicio[1];
        // getUnaOrden still finds the order after the move, when it exists only under historial,
        // with id and state filled in.
        CmdOrden.getUnaOrden(id1, new CmdOrden.OnCargoUnaOrden() {
            @Override
            public void cargo(Servicio orden) {
                hallada[0] = orden;
            }
        });
        esperar();
        assertNotNull(hallada[0]);
        assertEquals(id1, hallada[0].id);
        assertEquals("NoAtendido", hallada[0].estado);
    }

    /**
     * Asserts that the parametros callback came, so no test goes on with empty tables.
     */
    private static void cargarParametros() {
        final boolean[] cargo = new boolean[1];
        CmdParams.getParametros(new CmdParams.OnCargoParams() {
            @Override
            public void cargoParams() {
                cargo[0] = true;
            }
        });
        esperar();
        assertTrue(cargo[0]);
    }

    /** The date a sanction was written that many minutes ago, in Utility.getFechaHora's format. */
    private static String haceMinutos(int minutos) {
        // The minutes are multiplied as a long. The pattern matches the one the date round trip
        // above proves for getFechaHora.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() - minutos * 60000L));
    }

    /**
     * Returns null if the callback never came.
     */
    private static String sancion() {
        final String[] respuesta = new String[1];
        CmdCancel.estoySancionado(new CmdCancel.OnSancion() {
            @Override
            public void tengoSancion(boolean sancionado, String mensaje) {
                respuesta[0] = sancionado + "|" + mensaje;
            }
        });
        esperar();
        return respuesta[0];
    }

    /**
     * Returns "exito", "fallo <state>", or null if neither callback ran.
     */
    private static String cambiarANoAtendido(Servicio serv) {
        final String[] resultado = new String[1];
        CmdOrden.trySetEstadoNoAtendido(serv, new CmdOrden.OnCambiarEstado() {
            @Override
            public void cambioExistoso() {
                resultado[0] = "exito";
            }

            @Override
            public void cambioFallido(String estado) {
                resultado[0] = "fallo " + estado;
            }
        });
        esperar();
        return resultado[0];
    }
}
