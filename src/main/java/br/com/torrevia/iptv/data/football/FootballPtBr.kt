/*
 * Maps provider team and country names to Brazilian Portuguese through one fixed lookup table.
 * Both public functions trim the input, turn it into a key by stripping accents, lowercasing and
 * collapsing punctuation, then return the table entry or the cleaned input. Only the team path
 * first drops a trailing bracketed letter code. Country lookups read the same table as team
 * lookups.
 */
package br.com.torrevia.iptv.data.football

import java.text.Normalizer
import java.util.Locale

/**
 * Translates English team and country names into Brazilian Portuguese using a fixed
 * vocabulary. Names that are not in the vocabulary keep the provider spelling.
 */
object FootballPtBr {
    /**
     * NFD splits accented letters into a base letter plus combining marks, which are then removed;
     * after lowercasing, every run of non-alphanumerics becomes one space and the ends are
     * trimmed. For example, "Côte d'Ivoire" becomes "cote d ivoire". Table keys must already be in
     * this form or they can never match.
     */
    private fun key(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace('&', ' ')
            .replace("[^a-z0-9]+".toRegex(), " ")
            .trim()
            .replace("\\s+".toRegex(), " ")

    fun teamName(raw: String): String {
        // Only two or three ASCII letters in parentheses at the end match. "Brazil (BRA)" becomes
        // "Brazil", while "(U20)" stays because it contains digits.
        val base = raw.replace(Regex("\\s*\\([A-Za-z]{2,3}\\)\\s*$"), "").trim()
        // On a miss this returns the stripped base rather than raw. For example, "Bayern Munich
        // (GER)" keys as "bayern munich" and yields "Bayern de Munique".
        return teamAliases[key(base)] ?: base
    }

    /**
     * Unlike teamName, any parenthesised suffix is kept. "Brazil (BRA)" keys as "brazil bra",
     * misses the table, and comes back trimmed but untranslated.
     */
    fun countryName(raw: String): String {
        val base = raw.trim()
        return countryAliases[key(base)] ?: base
    }

    /**
     * Several spellings share one target; for example, "usa", "united states" and "united states
     * of america" all give "Estados Unidos". Identity-looking entries such as "portugal" still
     * matter, because a hit returns the table text. So " PORTUGAL " yields "Portugal", while a
     * miss would keep "PORTUGAL".
     */
    private val teamAliases = mapOf(
        // National teams.
        "brazil" to "Brasil", "brasil" to "Brasil", "argentina" to "Argentina",
        "uruguay" to "Uruguai", "paraguay" to "Paraguai", "peru" to "Peru",
        "ecuador" to "Equador", "bolivia" to "Bolívia", "chile" to "Chile",
        "colombia" to "Colômbia", "venezuela" to "Venezuela",

        "united states" to "Estados Unidos", "united states of america" to "Estados Unidos",
        "usa" to "Estados Unidos", "canada" to "Canadá", "mexico" to "México",
        "costa rica" to "Costa Rica", "panama" to "Panamá",
        "dominican republic" to "República Dominicana",

        "england" to "Inglaterra", "scotland" to "Escócia", "wales" to "País de Gales",
        "northern ireland" to "Irlanda do Norte", "ireland" to "Irlanda",
        "germany" to "Alemanha", "spain" to "Espanha", "italy" to "Itália",
        "france" to "França", "netherlands" to "Holanda", "holland" to "Holanda",
        "belgium" to "Bélgica", "switzerland" to "Suíça", "austria" to "Áustria",
        "poland" to "Polônia", "croatia" to "Croácia", "serbia" to "Sérvia",
        "slovakia" to "Eslováquia", "slovenia" to "Eslovênia", "hungary" to "Hungria",
        "romania" to "Romênia", "greece" to "Grécia", "turkey" to "Turquia", "turkiye" to "Turquia",
        "sweden" to "Suécia", "norway" to "Noruega", "denmark" to "Dinamarca",
        "finland" to "Finlândia", "iceland" to "Islândia", "ukraine" to "Ucrânia",
        "russia" to "Rússia", "belarus" to "Bielorrússia",
        "czech republic" to "República Tcheca", "czechia" to "República Tcheca",
        "bosnia and herzegovina" to "Bósnia e Herzegovina",
        "bosnia herzegovina" to "Bósnia e Herzegovina",
        "north macedonia" to "Macedônia do Norte", "albania" to "Albânia",
        "moldova" to "Moldávia", "lithuania" to "Lituânia", "latvia" to "Letônia",
        "estonia" to "Estônia", "cyprus" to "Chipre", "georgia" to "Geórgia",
        "armenia" to "Armênia", "azerbaijan" to "Azerbaijão",
        "kazakhstan" to "Cazaquistão", "uzbekistan" to "Uzbequistão",

        "portugal" to "Portugal", "japan" to "Japão", "south korea" to "Coreia do Sul",
        "korea republic" to "Coreia do Sul", "republic of korea" to "Coreia do Sul",
        "north korea" to "Coreia do Norte", "korea dpr" to "Coreia do Norte",
        "china" to "China", "australia" to "Austrália", "new zealand" to "Nova Zelândia",
        "saudi arabia" to "Arábia Saudita", "united arab emirates" to "Emirados Árabes Unidos",
        "iran" to "Irã", "iraq" to "Iraque", "syria" to "Síria", "jordan" to "Jordânia",
        "lebanon" to "Líbano", "palestine" to "Palestina", "indonesia" to "Indonésia",
        "malaysia" to "Malásia", "thailand" to "Tailândia", "vietnam" to "Vietnã",
        "india" to "Índia", "pakistan" to "Paquistão", "philippines" to "Filipinas",
        "morocco" to "Marrocos", "egypt" to "Egito", "tunisia" to "Tunísia", "algeria" to "Argélia",
        "cameroon" to "Camarões", "ivory coast" to "Costa do Marfim",
        "cote d ivoire" to "Costa do Marfim", "south africa" to "África do Sul",
        "democratic republic of the congo" to "República Democrática do Congo",
        "dr congo" to "República Democrática do Congo",
        "congo dr" to "República Democrática do Congo",

        // Clubs.
        "sao paulo" to "São Paulo", "gremio" to "Grêmio", "goias" to "Goiás",
        "ceara" to "Ceará", "vitoria" to "Vitória", "criciuma" to "Criciúma",
        "avai" to "Avaí", "atletico mineiro" to "Atlético-MG", "atletico mg" to "Atlético-MG",
        "athletico paranaense" to "Athletico-PR", "atletico paranaense" to "Athletico-PR",
        "athletico pr" to "Athletico-PR", "bayern munich" to "Bayern de Munique",
        "inter milan" to "Inter de Milão", "sporting lisbon" to "Sporting CP"
    )

    /**
     * This is the same map instance, so countryName also translates club names, such as "Gremio"
     * to "Grêmio". It relies on being declared after teamAliases, since object properties
     * initialise from top to bottom.
     */
    private val countryAliases = teamAliases
}
