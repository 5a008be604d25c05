/*
 * Feeds hand-built OCR results to text parsers and compares the resulting attributes as one
 * "key=value; ..." string. The aliased CurrentManager is built with the application context, and
 * the driver-license tests also run the same input through the TextDetectorHelpersManager of this
 * package to expect identical output. The tests cover a driver license, the electric, water and
 * NET bills, and CNPJ numbers on bills.
 */
package br.com.alviro.recognition

import br.com.alviro.recognition.models.Block
import br.com.alviro.recognition.models.BoundingBox
import br.com.alviro.recognition.models.ImageText
import br.com.alviro.recognition.models.Page
import br.com.alviro.recognition.models.Paragraph
import br.com.alviro.recognition.models.Symbol
import br.com.alviro.recognition.models.Vertex
import br.com.alviro.recognition.models.Word
import br.com.alviro.recognition.textdetectorhelpers.TextDetectorHelpersManager as CurrentManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TextDetectorHelpersTest {

    private val manager = CurrentManager(RuntimeEnvironment.getApplication())

    /** OCR text with one page whose blocks (left x, paragraph texts) are given. */
    private fun imageText(lines: List<String>, vararg blocks: Pair<Int, List<String>>) = ImageText().apply {
        text = lines.joinToString("\n")
        pages = listOf(Page().apply {
            this.blocks = blocks.map { (left, paragraphTexts) ->
                Block().apply {
                    boundingBox = BoundingBox().apply { vertices = listOf(Vertex().apply { x = left }) }
                    paragraphs = paragraphTexts.map { paragraphText ->
                        Paragraph().apply {
                            words = paragraphText.split(" ").map { word ->
                                Word().apply { symbols = word.map { Symbol().apply { text = it.toString() } } }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Attributes are joined in insertion order, so each expected string also fixes the order in
     * which fields are added.
     */
    private fun attributes(document: MadeDocument) = document.attributes.joinToString("; ") { "${it.key}=${it.value}" }

    /**
     * Waits on the manager's result and returns the joined attributes.
     */
    private fun parse(type: Int, vararg lines: String) =
        attributes(manager.getDocument(imageText(lines.toList()), type).blockingGet())

    @Test
    fun driverLicenseInBothCopies() {
        val lines = listOf(
            "NOME JOSE DA SILVA", "DOC. IDENTIDADE / ÓRG. EMISSOR / UF", "12345678 SSP SP",
            "CPF 123.456.789-01 DATA NASCIMENTO 15/03/1980", "FILIAÇÃO", "PEDRO DA SILVA", "SANTOS",
            "MARIA DE SOUZA", "OLIVEIRA", "PERMISSÃO ACC CAT. HAB. B", "Nº REGISTRO 01234567890"
        )
        // One block at x 50 holds every line as its own paragraph.
        val text = imageText(lines, 50 to lines)
        // The document number is the first run of 11 digits, 01234567890, since the CPF has dots.
        // With FILIAÇÃO at index 4 and PERMISSÃO at 9, four lines lie between them, so the
        // mother's name joins the two lines above PERMISSÃO.
        val expected = "CPF=123.456.789-01; Data de aniversario=15/03/1980; Numero de identificacao CNH=01234567890; " +
            "Nome=Jose Da Silva; Nome da mae=Maria De Souza Oliveira"
        assertEquals(expected, attributes(manager.getDocument(text, MadeRecognition.DRIVER_LICENSE_TYPE).blockingGet()))
        assertEquals(expected, attributes(TextDetectorHelpersManager().getDocument(text, 0).blockingGet()))
    }

    @Test
    fun driverLicenseFallsBackToNextLineAndDropsBlocksLeftOfTheFirst() {
        val lines = listOf("NOME", "ANA PAULA LIMA", "FILIAÇÃO", "JOSE DA SILVA", "MARIA DE SOUZA", "VALIDADE 10/10/2030", "PERMISSÃO")
        // Two blocks: the one at x 100 holds every line except VALIDADE, and the one further left
        // at x 10 holds only VALIDADE.
        val text = imageText(lines, 100 to lines - "VALIDADE 10/10/2030", 10 to listOf("VALIDADE 10/10/2030"))
        // The date comes from the full text, so the validity date fills the birth date. The
        // expected mother name holds only if the VALIDADE line is dropped: PERMISSÃO then sits at
        // index 5, two lines lie between the labels, and the line just above PERMISSÃO is taken.
        val expected = "Data de aniversario=10/10/2030; Nome=Ana Paula Lima; Nome da mae=Maria De Souza"
        assertEquals(expected, attributes(manager.getDocument(text, 0).blockingGet()))
        assertEquals(expected, attributes(TextDetectorHelpersManager().getDocument(text, 0).blockingGet()))
    }

    @Test
    fun electricBill() {
        assertEquals(
            "CEP=01310-100; Rua=RUA DAS FLORES 123; Nome=JOAO PEREIRA; Estado=SP; Cidade=SAO PAULO ; CPF=12345678901",
            parse(MadeRecognition.ELECTRIC_BILL_TYPE, "CONTA DE ENERGIA", "JOAO PEREIRA", "RUA DAS FLORES 123",
                "CEP: 01310-100 SAO PAULO - SP", "CPF: 123.456.789-01", "CEP: 99999-999")
        )
        // A zip code on the first line has no street or name above it
        assertEquals(
            "CEP=01310-100; Estado=SP; Cidade=SAO PAULO ; CPF=12345678901",
            parse(MadeRecognition.ELECTRIC_BILL_TYPE, "CEP: 01310-100 SAO PAULO - SP", "CPF: 123.456.789-01")
        )
    }

    @Test
    fun waterBillReadsStatesAndCitiesFromAssets() {
        // The accented city and district names come out exactly as given in the text.
        assertEquals(
            "CEP=01305-000; Estado=SP; Cidade=São Paulo; Bairro=Consolação; Rua=RUA AUGUSTA 500; Nome=MARIA OLIVEIRA",
            parse(MadeRecognition.WATER_BILL_TYPE, "Cliente: MARIA OLIVEIRA Código 123456", "End.: RUA AUGUSTA 500",
                "CEP: 01305-000 Consolação São Paulo SP")
        )
    }

    @Test
    fun netBill() {
        // The name keeps the space that follows "Código NET", and the later "Código NET OUTRO"
        // line adds nothing. "APTO 12" is absent from the output.
        assertEquals(
            "Nome= JOSE ALMEIDA; CEP=01310-100; Bairro=BELA VISTA; Rua=AV PAULISTA 1000; Estado=SP; Cidade=SAO PAULO ; CPF=12345678901",
            parse(MadeRecognition.NET_BILL_TYPE, "Código NET JOSE ALMEIDA", "AV PAULISTA 1000", "APTO 12", "BELA VISTA",
                "01310-100 SAO PAULO - SP", "BOLETO BANCÁRIO 123.456.789-01", "Código NET OUTRO")
        )
    }

    @Test
    fun billsTellCnpjFromCpf() {
        // A 14-digit CNPJ is stored under CPF_CNPJ without its punctuation, on both bill types.
        assertEquals("CPF_CNPJ=12345678000190", parse(MadeRecognition.ELECTRIC_BILL_TYPE, "CNPJ/CPF: 12.345.678/0001-90"))
        assertEquals("CPF_CNPJ=12345678000190", parse(MadeRecognition.NET_BILL_TYPE, "BOLETO BANCÁRIO 12.345.678/0001-90"))
    }
}
