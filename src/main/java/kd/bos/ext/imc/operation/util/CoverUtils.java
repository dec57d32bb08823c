/*
 * Builds a one-page PDF in memory with PDFBox and returns its bytes. The page holds the template,
 * form and bill id as one line of Helvetica text.
 */
package kd.bos.ext.imc.operation.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 影像封面：按打印模板生成单据的单页封面 PDF
 */
public class CoverUtils {

	private static Log logger = LogFactory.getLog(CoverUtils.class);

	/**
	 * 生成单页封面
	 * @param pageId 页面标识（未使用）
	 * @param templateId 打印模板
	 * @param formId 单据标识
	 * @param pkId 单据id
	 * @return PDF 文件流，生成失败时为 null
	 */
	public static byte[] createSinglePdf(String pageId, String templateId, String formId, Object pkId) {
		// Both resources close only after toByteArray has produced the result, so the returned
		// array stays intact.
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			document.addPage(page);
			// The content stream must be closed before document.save, and the inner try ensures
			// that order.
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(PDType1Font.HELVETICA, 14);
				// The default page is US Letter, 612 by 792 points, so this starts one inch from
				// the left and one inch from the top.
				content.newLineAtOffset(72, 720);
				content.showText("template: " + templateId + "  form: " + formId + "  billId: " + pkId);
				content.endText();
			}
			document.save(out);
			return out.toByteArray();
		} catch (IOException | IllegalArgumentException e) {
			logger.error("【发票云服务】生成封面失败", e);
			return null;
		}
	}
}
