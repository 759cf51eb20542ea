/*
 * STAND-IN: a small working replacement of the school's web service, which can't be had here. It
 * speaks the protocol that the app's Data, Seguranca and Utils use (see the README), keeps its
 * teachers and school data in escola.json beside it, and keeps changes in memory for its life.
 * What the real service would e-mail (verification codes, new passwords) is printed here.
 */
package escola;

import br.calvavel.docente.Constantes;
import br.calvavel.docente.Seguranca;
import br.calvavel.docente.Utils;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ServicoEscola extends NanoHTTPD {

    /** A session call: the signed-in session and the form fields in, the answer out. */
    interface Rota {
        Object atender(Sessao sessao, Map<String, String> campos) throws Exception;
    }

    /** A session opened by EntrarSessao; ativa once the teacher is signed in. */
    static class Sessao {
        final String id = UUID.randomUUID().toString();
        JSONObject docente;
        String aparelho;
        String token;
        boolean ativa;

        String chave() throws Exception {
            return Seguranca.SHA256(token, 32);
        }

        String vetor() {
            return token.substring(3, 19);
        }
    }

    // cópia própria do prefixo do sal das requisições de entrada
    private static final byte[] PREFIXO = {65, 78, 68, 82, 79, 73, 68};
    private static final String PACOTE = "br.calvavel.docente";

    final JSONObject dados;
    final Map<String, Sessao> sessoes = new HashMap<>();
    final Map<String, Rota> rotas = new HashMap<>();
    /** What would have been e-mailed: the last verification code and the last new password of each matrícula. */
    public final Map<String, String> codigos = new HashMap<>();
    public final Map<String, String> senhasEnviadas = new HashMap<>();
    private final Seguranca seguranca = new Seguranca();
    private final SecureRandom aleatorio = new SecureRandom();

    public ServicoEscola() throws Exception {
        super(new URL(Utils.convertToString(Constantes.URL_SERVICES)).getPort());
        try (InputStream in = ServicoEscola.class.getResourceAsStream("/escola.json")) {
            dados = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        rotas.put("/Teacher/Modificar", this::modificar);
        rotas.put("/Teacher/ObterHorarioSemanal", (sessao, campos) -> resultado(sessao, doDocente(sessao, "horarios")));
        rotas.put("/Teacher/ListarDisciplinasDocente", this::listarDisciplinas);
        rotas.put("/Teacher/ListarProvasDisciplina", this::listarProvas);
        rotas.put("/Teacher/ListarAlunosProva", this::listarAlunosProva);
        rotas.put("/Teacher/RegistrarNotas", this::registrarNotas);
        rotas.put("/Teacher/ObterAulasMes", (sessao, campos) -> resultado(sessao, doDocente(sessao, "aulasMes")));
        rotas.put("/Teacher/ObterAlunosAula", this::obterAlunosAula);
        rotas.put("/Teacher/RegistrarFaltas", (sessao, campos) -> registrarChamada(sessao, campos, true));
        rotas.put("/Teacher/RegistrarConteudo", (sessao, campos) -> registrarChamada(sessao, campos, false));
    }

    public static void main(String[] args) throws Exception {
        new ServicoEscola().start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("Serviço da escola em " + Utils.convertToString(Constantes.URL_SERVICES) + " (Ctrl+C encerra)");
        Thread.currentThread().join();
    }

    /** Forgets every session, as the real service does when they expire. */
    public synchronized void encerrarSessoes() {
        sessoes.clear();
    }

    @Override
    public synchronized Response serve(IHTTPSession pedido) {
        try {
            if (pedido.getMethod() == Method.GET && pedido.getUri().equals("/"))
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8", paginaNoticias());
            pedido.parseBody(new HashMap<String, String>());
            Map<String, String> campos = pedido.getParms();
            String uri = pedido.getUri();
            Sessao sessao = sessoes.get(pedido.getCookies().read("SessionId"));
            Object resposta;
            String cookie = null;
            if (uri.equals("/Teacher/EntrarSessao")) {
                sessao = new Sessao();
                sessoes.put(sessao.id, sessao);
                cookie = sessao.id;
                resposta = entrar(sessao, campos);
            } else if (uri.equals("/Teacher/Conferir")) {
                resposta = conferir(campos);
            } else if (uri.equals("/Teacher/ReenvioCodigoVerificacao")) {
                resposta = reenviarCodigo(campos);
            } else if (uri.equals("/Authentication/RecoveryPassword")) {
                resposta = recuperarSenha(campos.get("userId"));
            } else if (rotas.containsKey(uri)) {
                resposta = sessao == null || !sessao.ativa ? "INVALID_SESSION" : rotas.get(uri).atender(sessao, campos);
            } else {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
            }
            Response r = newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", resposta.toString());
            if (cookie != null)
                r.addHeader("Set-Cookie", "SessionId=" + cookie + "; Path=/");
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    // ---------------------------------------------------------------- sign-in requests

    /** The request key and vector, rebuilt from the moment sent in the clear. */
    private String[] chaveMomento(String momento) throws Exception {
        String[] partes = momento.split(" ");
        String sal = Utils.convertToString(PREFIXO) + "." + partes[0] + "." + PACOTE.toUpperCase() + "." + partes[1];
        String texto = Utils.convertToHex(sal);
        return new String[]{Seguranca.SHA256(texto, texto.length()), Utils.obterCaracteresPosicoesImpares(texto)};
    }

    /** The named fields decrypted with the request key, or null when one of them can't be. */
    private String[] abrir(String[] chave, Map<String, String> campos, String... nomes) {
        String[] valores = new String[nomes.length];
        try {
            for (int i = 0; i < nomes.length; i++)
                valores[i] = seguranca.Decrypt(campos.get(nomes[i]), chave[0], chave[1]);
        } catch (Exception e) {
            return null;
        }
        return valores;
    }

    JSONObject docente(String matricula) throws Exception {
        JSONArray docentes = dados.getJSONArray("docentes");
        for (int i = 0; i < docentes.length(); i++)
            if (docentes.getJSONObject(i).getString("Matricula").equals(matricula))
                return docentes.getJSONObject(i);
        return null;
    }

    private static JSONObject resposta(boolean autenticado, boolean verificado, String mensagem) throws Exception {
        JSONObject r = new JSONObject().put("isOk", true).put("Autenticado", autenticado).put("Verificado", verificado);
        return mensagem == null ? r : r.put("Mensagem", mensagem);
    }

    static boolean contem(JSONArray lista, String valor) throws Exception {
        for (int i = 0; i < lista.length(); i++)
            if (lista.getString(i).equals(valor))
                return true;
        return false;
    }

    private String novoCodigo(JSONObject docente) throws Exception {
        String codigo = String.format("%06d", aleatorio.nextInt(1000000));
        codigos.put(docente.getString("Matricula"), codigo);
        System.out.println("[e-mail para " + docente.getString("Email") + "] código de verificação: " + codigo);
        return "Um código de verificação foi enviado para " + docente.getString("Email") + ".";
    }

    private Object entrar(Sessao sessao, Map<String, String> campos) throws Exception {
        // param1 password, param2 device id, param3 matrícula, param5 device description
        String[] chave = chaveMomento(campos.get("param4"));
        String[] p = abrir(chave, campos, "param1", "param2", "param3", "param5");
        if (p == null)
            return new JSONObject().put("isOk", false);
        JSONObject docente = docente(p[2]);
        if (docente == null || !docente.getString("Senha").equals(p[0]))
            return resposta(false, true, "Matrícula ou senha inválida.");
        sessao.docente = docente;
        sessao.aparelho = p[1];
        if (!contem(docente.getJSONArray("Aparelhos"), p[1]))
            return resposta(true, false, novoCodigo(docente));
        return acesso(sessao, chave);
    }

    /** A verified sign-in: blocked, must change the password, or in; the token goes in "result". */
    private JSONObject acesso(Sessao sessao, String[] chave) throws Exception {
        JSONObject docente = sessao.docente;
        sessao.token = UUID.randomUUID().toString().replace("-", "");
        JSONObject r = resposta(true, true, null).put("TipoUsuario", docente.getString("TipoUsuario"))
                .put("result", seguranca.Encrypt(sessao.token, chave[0], chave[1]));
        if (docente.getBoolean("Bloqueado"))
            return r.put("PermitirAcesso", false).put("TrocarSenha", false).put("Mensagem", "Acesso bloqueado. Procure a secretaria.");
        sessao.ativa = true;
        if (docente.getBoolean("TrocarSenha"))
            return r.put("PermitirAcesso", false).put("TrocarSenha", true).put("Mensagem", "Sua senha precisa ser trocada.");
        return r.put("PermitirAcesso", true);
    }

    private Object conferir(Map<String, String> campos) throws Exception {
        // param1 code, param2 device id, param3 matrícula, param5 device description
        String[] chave = chaveMomento(campos.get("param4"));
        String[] p = abrir(chave, campos, "param1", "param2", "param3", "param5");
        if (p == null)
            return new JSONObject().put("isOk", false);
        Sessao aberta = null;
        for (Sessao s : sessoes.values())
            if (s.docente != null && s.docente.getString("Matricula").equals(p[2]) && p[1].equals(s.aparelho))
                aberta = s;
        if (aberta == null || !p[0].equals(codigos.get(p[2])))
            return resposta(true, false, "Código de verificação inválido.");
        codigos.remove(p[2]);
        aberta.docente.getJSONArray("Aparelhos").put(p[1]);
        return acesso(aberta, chave);
    }

    private Object reenviarCodigo(Map<String, String> campos) throws Exception {
        // param1 device id, param3 matrícula
        String[] p = abrir(chaveMomento(campos.get("param2")), campos, "param1", "param3");
        if (p == null)
            return new JSONObject().put("isOk", false);
        JSONObject docente = docente(p[1]);
        if (docente == null)
            return resposta(false, true, "Matrícula não encontrada.");
        return resposta(true, false, novoCodigo(docente));
    }

    private Object recuperarSenha(String matricula) throws Exception {
        JSONObject docente = matricula == null ? null : docente(matricula);
        if (docente == null)
            return new JSONObject().put("isOk", true).put("Message", "Matrícula não encontrada.");
        String senha = Long.toString(Math.abs(aleatorio.nextLong()), 36).substring(0, 8);
        docente.put("Senha", senha).put("TrocarSenha", true);
        senhasEnviadas.put(matricula, senha);
        System.out.println("[e-mail para " + docente.getString("Email") + "] nova senha: " + senha);
        return new JSONObject().put("isOk", true).put("Message", "Uma nova senha foi enviada para " + docente.getString("Email") + ".");
    }

    // ---------------------------------------------------------------- session requests

    /** Decrypts a request field with the session key. */
    String abrir(Sessao sessao, String campo) throws Exception {
        return seguranca.Decrypt(campo, sessao.chave(), sessao.vetor());
    }

    /** An answer whose "result" is the given value encrypted with the session key. */
    JSONObject resultado(Sessao sessao, Object valor) throws Exception {
        String texto = new JSONObject().put("result", valor).toString();
        return new JSONObject().put("isOk", true).put("result", seguranca.Encrypt(texto, sessao.chave(), sessao.vetor()));
    }

    static JSONObject recusa(String mensagem) throws Exception {
        return new JSONObject().put("isOk", false).put("Mensagem", mensagem);
    }

    private Object modificar(Sessao sessao, Map<String, String> campos) throws Exception {
        String senha = abrir(sessao, campos.get("param"));
        JSONObject r = new JSONObject().put("isOk", true);
        if (senha.length() < 6)
            return r.put("mensagem", "A senha deve ter pelo menos 6 caracteres.");
        if (senha.equals(sessao.docente.getString("Senha")))
            return r.put("mensagem", "A nova senha deve ser diferente da atual.");
        sessao.docente.put("Senha", senha).put("TrocarSenha", false);
        return r.put("mensagem", "");
    }

    // ---------------------------------------------------------------- grades

    private static final String[] CAMPOS_DISCIPLINA = {"Disciplina", "NomeDisciplina", "Turma", "Ano", "Semestre", "NomeCurso", "Serie"};

    /** The signed-in teacher's class of that discipline, turma, ano and semestre, or null. */
    JSONObject disciplina(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONArray disciplinas = dados.getJSONArray("disciplinas");
        for (int i = 0; i < disciplinas.length(); i++) {
            JSONObject d = disciplinas.getJSONObject(i);
            if (d.getString("Docente").equals(sessao.docente.getString("Matricula"))
                    && d.getString("Disciplina").equals(campos.get("disciplina")) && d.getString("Turma").equals(campos.get("turma"))
                    && d.getString("Ano").equals(campos.get("ano")) && d.getString("Semestre").equals(campos.get("semestre")))
                return d;
        }
        return null;
    }

    private JSONObject prova(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONObject d = disciplina(sessao, campos);
        JSONArray provas = d == null ? new JSONArray() : d.getJSONArray("Provas");
        for (int i = 0; i < provas.length(); i++)
            if (provas.getJSONObject(i).getString("Descricao").equals(campos.get("prova")))
                return provas.getJSONObject(i);
        return null;
    }

    private Object listarDisciplinas(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray disciplinas = dados.getJSONArray("disciplinas");
        for (int i = 0; i < disciplinas.length(); i++) {
            JSONObject d = disciplinas.getJSONObject(i);
            if (d.getString("Docente").equals(sessao.docente.getString("Matricula")))
                lista.put(new JSONObject(d, CAMPOS_DISCIPLINA));
        }
        return resultado(sessao, lista);
    }

    private Object listarProvas(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONObject d = disciplina(sessao, campos);
        JSONArray lista = new JSONArray();
        JSONArray provas = d == null ? new JSONArray() : d.getJSONArray("Provas");
        for (int i = 0; i < provas.length(); i++)
            lista.put(new JSONObject(provas.getJSONObject(i), new String[]{"Descricao", "PermitirLancamento", "Data", "DataDivulgacao"}));
        return resultado(sessao, lista);
    }

    private Object listarAlunosProva(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONObject prova = prova(sessao, campos);
        JSONArray lista = new JSONArray();
        if (prova != null) {
            JSONArray alunos = disciplina(sessao, campos).getJSONArray("Alunos");
            for (int i = 0; i < alunos.length(); i++) {
                String matricula = alunos.getString(i);
                lista.put(new JSONObject().put("Matricula", matricula).put("Nome", dados.getJSONObject("alunos").getString(matricula))
                        .put("Conceito", prova.getJSONObject("Notas").has(matricula) ? prova.getJSONObject("Notas").get(matricula) : JSONObject.NULL));
            }
        }
        return resultado(sessao, lista);
    }

    private Object registrarNotas(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONObject prova = prova(sessao, campos);
        if (prova == null)
            return recusa("Avaliação não encontrada.");
        if (!prova.getBoolean("PermitirLancamento"))
            return recusa("O lançamento desta avaliação está encerrado.");
        JSONArray notas = new JSONObject(abrir(sessao, campos.get("json"))).getJSONObject("notas").getJSONArray("nota");
        JSONArray alunos = disciplina(sessao, campos).getJSONArray("Alunos");
        for (int i = 0; i < notas.length(); i++) {
            JSONObject nota = notas.getJSONObject(i);
            if (!contem(alunos, nota.getString("aluno")))
                return recusa("O aluno " + nota.getString("aluno") + " não pertence a esta turma.");
            double valor;
            try {
                valor = Double.parseDouble(nota.getString("conceito"));
            } catch (NumberFormatException e) {
                valor = -1;
            }
            if (valor < 0 || valor > 10)
                return recusa("Nota inválida para o aluno " + nota.getString("aluno") + ": " + nota.getString("conceito") + ".");
        }
        for (int i = 0; i < notas.length(); i++)
            prova.getJSONObject("Notas").put(notas.getJSONObject(i).getString("aluno"), notas.getJSONObject(i).getString("conceito"));
        return new JSONObject().put("isOk", true);
    }

    // ---------------------------------------------------------------- absences and lesson content

    /** The signed-in teacher's list in that part of the data (timetable or month's lessons). */
    private JSONArray doDocente(Sessao sessao, String parte) throws Exception {
        JSONArray lista = dados.getJSONObject(parte).optJSONArray(sessao.docente.getString("Matricula"));
        return lista == null ? new JSONArray() : lista;
    }

    /** Each of the teacher's lessons of the month, as {discipline, lesson} pairs. */
    private List<JSONObject[]> aulas(Sessao sessao) throws Exception {
        List<JSONObject[]> aulas = new ArrayList<>();
        JSONArray dias = doDocente(sessao, "aulasMes");
        for (int i = 0; i < dias.length(); i++) {
            JSONArray disciplinas = dias.getJSONObject(i).getJSONArray("Disciplinas");
            for (int j = 0; j < disciplinas.length(); j++) {
                JSONArray lista = disciplinas.getJSONObject(j).getJSONArray("Aulas");
                for (int k = 0; k < lista.length(); k++)
                    aulas.add(new JSONObject[]{disciplinas.getJSONObject(j), lista.getJSONObject(k)});
            }
        }
        return aulas;
    }

    private static boolean mesmaTurma(JSONObject a, JSONObject b) throws Exception {
        for (String campo : new String[]{"Disciplina", "Turma", "Ano", "Semestre"})
            if (!a.getString(campo).equals(b.getString(campo)))
                return false;
        return true;
    }

    /** The absent students of a lesson, by its CodigoAula. */
    private JSONArray faltas(JSONObject aula) throws Exception {
        JSONObject faltas = dados.getJSONObject("faltas");
        if (!faltas.has(aula.getString("CodigoAula")))
            faltas.put(aula.getString("CodigoAula"), new JSONArray());
        return faltas.getJSONArray(aula.getString("CodigoAula"));
    }

    private Object obterAlunosAula(Sessao sessao, Map<String, String> campos) throws Exception {
        JSONObject turma = disciplina(sessao, campos);
        JSONArray alunos = new JSONArray();
        for (JSONObject[] par : aulas(sessao)) {
            if (turma == null || !mesmaTurma(par[0], turma) || !par[1].getString("Lista").equals(campos.get("lista")))
                continue;
            JSONArray matriculas = turma.getJSONArray("Alunos");
            for (int i = 0; i < matriculas.length(); i++) {
                String matricula = matriculas.getString(i);
                int total = 0;
                for (JSONObject[] outra : aulas(sessao))
                    if (mesmaTurma(outra[0], turma) && contem(faltas(outra[1]), matricula))
                        total++;
                alunos.put(new JSONObject().put("Matricula", matricula).put("Nome", dados.getJSONObject("alunos").getString(matricula))
                        .put("FaltaAula", contem(faltas(par[1]), matricula)).put("Faltas", total));
            }
        }
        return resultado(sessao, alunos);
    }

    /** RegistrarFaltas (comFaltas) or RegistrarConteudo: checks every lesson first, then stores them all. */
    private Object registrarChamada(Sessao sessao, Map<String, String> campos, boolean comFaltas) throws Exception {
        JSONArray chamada = new JSONObject(abrir(sessao, campos.get("json"))).getJSONObject("chamada").getJSONArray("aula");
        JSONObject[] aulas = new JSONObject[chamada.length()];
        for (int i = 0; i < chamada.length(); i++) {
            for (JSONObject[] par : aulas(sessao))
                if (par[1].getString("CodigoAula").equals(chamada.getJSONObject(i).getString("cod_aula")))
                    aulas[i] = par[1];
            if (aulas[i] == null)
                return recusa("Aula " + chamada.getJSONObject(i).getString("cod_aula") + " não encontrada.");
            if (!aulas[i].getBoolean(comFaltas ? "PermitirLancamento" : "PermitirLancamentoConteudo"))
                return recusa("O lançamento da aula " + aulas[i].getString("NumeroAula") + " está encerrado.");
        }
        for (int i = 0; i < chamada.length(); i++) {
            aulas[i].put("Comentarios", chamada.getJSONObject(i).getString("conteudo"));
            if (comFaltas) {
                JSONArray ausentes = new JSONArray();
                JSONArray lista = chamada.getJSONObject(i).getJSONArray("aluno");
                for (int j = 0; j < lista.length(); j++)
                    ausentes.put(lista.getJSONObject(j).getString("id"));
                dados.getJSONObject("faltas").put(aulas[i].getString("CodigoAula"), ausentes);
            }
        }
        return new JSONObject().put("isOk", true);
    }

    // ---------------------------------------------------------------- news page

    private String paginaNoticias() throws Exception {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>Notícias</title></head><body><h1>Notícias</h1><ul>");
        JSONArray noticias = dados.getJSONArray("noticias");
        for (int i = 0; i < noticias.length(); i++) {
            JSONObject n = noticias.getJSONObject(i);
            html.append("<li><b>").append(n.getString("Titulo")).append("</b> ").append(n.getString("Texto")).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}
